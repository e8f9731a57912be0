/*
 * The client's side of target marking. The mark key is registered with the game's key mappings;
 * each client tick turns every press into the local player's eye ray and sends it to the server as
 * MarkInputPacket, where TargetMarks traces and stores the mark. A press while sneaking asks to
 * cancel the player's current mark. Nothing is sent while the server has marking switched off.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.marking.MarkSettings
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.MarkInputPacket
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import org.lwjgl.glfw.GLFW

@EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object TargetMarkClient {
    val MARK = KeyMapping("key.sbw_helldiver.mark", GLFW.GLFW_KEY_Z, "key.categories.sbw_helldiver")

    @EventBusSubscriber(modid = "sbw_helldiver", bus = EventBusSubscriber.Bus.MOD, value = [Dist.CLIENT])
    object Keys {
        @SubscribeEvent
        fun register(e: RegisterKeyMappingsEvent) = e.register(MARK)
    }

    @SubscribeEvent
    fun tick(e: ClientTickEvent.Post) {
        while (MARK.consumeClick()) {
            val player = Minecraft.getInstance().player ?: return
            if (!MarkSettings.clientEnabled) continue
            BeaconNetwork.CHANNEL.sendToServer(MarkInputPacket(player.eyePosition, player.lookAngle, player.isShiftKeyDown))
        }
    }
}
