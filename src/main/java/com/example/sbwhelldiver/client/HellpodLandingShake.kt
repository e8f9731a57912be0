/*
 * Camera shake when a hellpod lands near the local player. impact records the landing with a
 * strength falling linearly to 0 at 48 blocks from the camera; apply adds a decaying wobble to the
 * camera angles for 30 ticks. It runs for every camera, and the drop camera calls apply again
 * after setting its own angles.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import kotlin.math.exp
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.client.event.ViewportEvent

@EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object HellpodLandingShake {
    private class Shake(val start: Long, val strength: Double)

    private val shakes = mutableListOf<Shake>()

    fun impact(pod: AbstractHellpodEntity) {
        if (!pod.level().isClientSide) return
        val camera = Minecraft.getInstance().gameRenderer.mainCamera.position
        val strength = 1.0 - pod.position().distanceTo(camera) / 48.0
        if (strength > 0.0) shakes += Shake(pod.level().gameTime, strength)
    }

    @SubscribeEvent
    fun apply(e: ViewportEvent.ComputeCameraAngles) {
        val level = Minecraft.getInstance().level ?: return shakes.clear()
        val now = level.gameTime + e.partialTick
        shakes.removeIf { now - it.start > 30.0 || now < it.start }
        for (shake in shakes) {
            val age = now - shake.start
            // Up to 3 degrees at the pod, halving about every 4 ticks.
            val amplitude = 3.0 * shake.strength * exp(-age / 6.0)
            e.pitch += (amplitude * sin(age * 2.1)).toFloat()
            e.yaw += (amplitude * 0.6 * sin(age * 1.7 + 1.0)).toFloat()
            e.roll += (amplitude * 0.5 * sin(age * 2.9 + 2.0)).toFloat()
        }
    }
}
