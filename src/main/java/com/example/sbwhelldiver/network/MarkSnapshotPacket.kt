/*
 * Server → client: every visible target mark of one dimension. The client keeps the latest
 * snapshot of its current dimension in views, replacing the previous one.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.marking.TargetMarks
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext

data class MarkSnapshotPacket(val dimension: ResourceLocation, val views: List<TargetMarks.View>) {
    fun encode(b: RegistryFriendlyByteBuf) {
        b.writeResourceLocation(dimension)
        b.writeVarInt(views.size)
        for (v in views) {
            b.writeUUID(v.owner); b.writeLong(v.serial); b.writeVarInt(v.entityId)
            // A presence flag comes first and the UUID follows only when there is a target; decode
            // reads the flag to know whether a UUID is there.
            b.writeBoolean(v.target != null); v.target?.let(b::writeUUID)
            b.writeDouble(v.point.x); b.writeDouble(v.point.y); b.writeDouble(v.point.z)
            b.writeBoolean(v.hostile)
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, v.name)
            // Fields are written in the same order decode passes them to the View constructor;
            // changing either side alone breaks reading.
            b.writeVarInt(v.remaining); b.writeUtf(v.icon)
        }
    }
    companion object {
        /** Client side: the last snapshot received, for its dimension. */
        var dimensionShown: ResourceLocation? = null
            private set
        /**
         * Each snapshot replaces the whole list; nothing is merged with the previous one.
         */
        var shown: List<TargetMarks.View> = emptyList()
            private set

        fun decode(b: RegistryFriendlyByteBuf): MarkSnapshotPacket {
            val dimension = b.readResourceLocation()
            // The count written by encode sets the list size, and each element reads its fields in
            // sequence; a count of zero gives an empty list.
            val views = List(b.readVarInt()) {
                TargetMarks.View(
                    b.readUUID(), b.readLong(), b.readVarInt(), if (b.readBoolean()) b.readUUID() else null,
                    Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readBoolean(),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b), b.readVarInt(), b.readUtf(),
                )
            }
            return MarkSnapshotPacket(dimension, views)
        }
        fun handle(p: MarkSnapshotPacket, s: IPayloadContext) {
            // Both fields are set in one main-thread task, so main-thread readers always see a
            // dimension together with its own views.
            s.enqueueWork { dimensionShown = p.dimension; shown = p.views }
        }
    }
}
