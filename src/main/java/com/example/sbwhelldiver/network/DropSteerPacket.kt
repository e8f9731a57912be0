/*
 * Carries a hellpod entity id and forward/left steering values from client to server. handle runs
 * on the main thread and passes the input on only when the sending player is riding the
 * PlayerHellpodEntity with that id.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import net.minecraft.network.RegistryFriendlyByteBuf
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client → server: drop steering input. */
data class DropSteerPacket(val id: Int, val forward: Float, val left: Float) {
    /**
     * The write order must match decode: varint id, then forward, then left.
     */
    fun encode(b: RegistryFriendlyByteBuf) { b.writeVarInt(id); b.writeFloat(forward); b.writeFloat(left) }
    companion object {
        fun decode(b: RegistryFriendlyByteBuf) = DropSteerPacket(b.readVarInt(), b.readFloat(), b.readFloat())
        fun handle(p: DropSteerPacket, s: IPayloadContext) {
            s.enqueueWork {
                val player = s.sender ?: return@enqueueWork
                (player.vehicle as? PlayerHellpodEntity)
                    ?.takeIf { it.id == p.id }?.acceptSteering(player, p.forward, p.left)
            }
        }
    }
}
