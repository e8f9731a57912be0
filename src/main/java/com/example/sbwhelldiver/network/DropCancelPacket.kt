/*
 * Server → client: the drop with this token was cancelled or failed to launch.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.client.PlayerDropClient
import java.util.UUID
import net.minecraft.network.RegistryFriendlyByteBuf
import net.neoforged.neoforge.network.handling.IPayloadContext

data class DropCancelPacket(val token: UUID) {
    fun encode(b: RegistryFriendlyByteBuf) { b.writeUUID(token) }
    companion object {
        fun decode(b: RegistryFriendlyByteBuf) = DropCancelPacket(b.readUUID())
        fun handle(p: DropCancelPacket, s: IPayloadContext) { s.enqueueWork { PlayerDropClient.cancel(p.token) } }
    }
}
