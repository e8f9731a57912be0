/*
 * Client → server: the drop area is loaded on the client. The server launches the sender's
 * pending drop if the token matches.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.entity.PlayerDrops
import java.util.UUID
import net.minecraft.network.RegistryFriendlyByteBuf
import net.neoforged.neoforge.network.handling.IPayloadContext

data class DropReadyPacket(val token: UUID) {
    fun encode(b: RegistryFriendlyByteBuf) { b.writeUUID(token) }
    companion object {
        fun decode(b: RegistryFriendlyByteBuf) = DropReadyPacket(b.readUUID())
        fun handle(p: DropReadyPacket, s: IPayloadContext) {
            s.enqueueWork {
                val player = s.sender ?: return@enqueueWork
                PlayerDrops.ready(player, p.token)
            }
        }
    }
}
