/*
 * Server → client: whether target marking is enabled on this server.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.marking.MarkSettings
import net.minecraft.network.RegistryFriendlyByteBuf
import net.neoforged.neoforge.network.handling.IPayloadContext

data class MarkSettingsPacket(val enabled: Boolean) {
    /**
     * Carries one boolean and nothing else.
     */
    fun encode(b: RegistryFriendlyByteBuf) { b.writeBoolean(enabled) }
    companion object {
        fun decode(b: RegistryFriendlyByteBuf) = MarkSettingsPacket(b.readBoolean())
        /**
         * Runs on the client main thread and replaces the earlier value outright; the last packet
         * received wins.
         */
        fun handle(p: MarkSettingsPacket, s: IPayloadContext) { s.enqueueWork { MarkSettings.clientEnabled = p.enabled } }
    }
}
