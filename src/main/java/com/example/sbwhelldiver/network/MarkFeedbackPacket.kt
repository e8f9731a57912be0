/*
 * Server → client: a target mark was placed or cancelled nearby. The sound code is 0 for an
 * enemy, 1 for another entity, 2 for a location and 3 for a cancel; the client plays a matching
 * interface sound.
 */
package com.example.sbwhelldiver.network

import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.sounds.SoundEvents
import net.neoforged.neoforge.network.handling.IPayloadContext

data class MarkFeedbackPacket(val sound: Int) {
    fun encode(b: RegistryFriendlyByteBuf) { b.writeVarInt(sound) }
    companion object {
        fun decode(b: RegistryFriendlyByteBuf) = MarkFeedbackPacket(b.readVarInt())
        fun handle(p: MarkFeedbackPacket, s: IPayloadContext) {
            s.enqueueWork {
                val player = Minecraft.getInstance().player ?: return@enqueueWork
                // Higher pitch for enemies, lower for a cancel.
                val pitch = when (p.sound) { 0 -> 1.6f; 1 -> 1.3f; 2 -> 1.0f; else -> 0.7f }
                player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f, pitch)
            }
        }
    }
}
