/*
 * Carries turret id, yaw, pitch, fire flag and aim point from client to server. handle queues work
 * on the main thread and drops it if there is no sender or the sender rides no
 * HmgEmplacementEntity. It applies the input only when the ridden turret's id matches.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client → server: turret steering. */
data class HmgInputPacket(val entityId: Int, val yaw: Float, val pitch: Float, val fire: Boolean, val aimPoint: Vec3) {
    fun encode(buf: RegistryFriendlyByteBuf) {
        buf.writeVarInt(entityId); buf.writeFloat(yaw); buf.writeFloat(pitch); buf.writeBoolean(fire)
        // The aim point goes out as three doubles after the boolean, and decode reads them back in
        // the same x, y, z order.
        buf.writeDouble(aimPoint.x); buf.writeDouble(aimPoint.y); buf.writeDouble(aimPoint.z)
    }
    companion object {
        fun decode(buf: RegistryFriendlyByteBuf) = HmgInputPacket(
            buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readBoolean(),
            Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
        )
        fun handle(packet: HmgInputPacket, ctx: IPayloadContext) {
            ctx.enqueueWork {
                val player = ctx.sender ?: return@enqueueWork
                val turret = player.vehicle as? HmgEmplacementEntity ?: return@enqueueWork
                if (turret.id == packet.entityId) turret.acceptInput(player, packet.yaw, packet.pitch, packet.fire, packet.aimPoint)
            }
        }
    }
}
