/*
 * Carries a player's eye ray and the cancel flag from client to server. handle runs on the main
 * thread and passes the ray to TargetMarks.input, which does all validation.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.marking.TargetMarks
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client → server: mark input. */
data class MarkInputPacket(val start: Vec3, val direction: Vec3, val cancel: Boolean) {
    fun encode(b: RegistryFriendlyByteBuf) {
        b.writeDouble(start.x); b.writeDouble(start.y); b.writeDouble(start.z)
        b.writeDouble(direction.x); b.writeDouble(direction.y); b.writeDouble(direction.z)
        b.writeBoolean(cancel)
    }
    companion object {
        fun decode(b: RegistryFriendlyByteBuf) = MarkInputPacket(Vec3(b.readDouble(), b.readDouble(), b.readDouble()), Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readBoolean())
        fun handle(p: MarkInputPacket, s: IPayloadContext) {
            s.enqueueWork { s.sender?.let { TargetMarks.input(it, p.start, p.direction, p.cancel) } }
        }
    }
}
