/*
 * Client-side shape of each flame sentry's jet for the volume renderer. tick (once per client
 * tick per sentry) fades the jet in while spraying and out otherwise, and traces how far it reaches
 * before a block, up to FlameClock.RANGE. volumeInstances gives the visible jets as 12 floats
 * each: nozzle x, y, z relative to the camera, unit direction x, y, z, length, nozzle radius, end
 * radius, intensity 0..1, seconds spent spraying and a per-entity seed.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.entity.FlameJet
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import java.util.WeakHashMap
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.util.Mth
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object FlameJetVisual {
    private class Jet(var intensity: Float = 0f, var previous: Float = 0f, var length: Double = 0.0, var sprayTicks: Int = 0)

    private val jets = WeakHashMap<SentryHellpodEntity, Jet>()

    fun tick(sentry: SentryHellpodEntity) {
        val spraying = sentry.phase == AbstractHellpodEntity.Phase.ACTIVE && !sentry.isWreck &&
            sentry.flameState == FlameClock.State.SPRAYING
        val jet = jets.getOrPut(sentry) { Jet() }
        jet.previous = jet.intensity
        // Reaches full strength in 4 ticks and dies out in 5.
        jet.intensity = if (spraying) minOf(1f, jet.intensity + 0.25f) else maxOf(0f, jet.intensity - 0.2f)
        jet.sprayTicks = if (spraying) jet.sprayTicks + 1 else if (jet.intensity > 0f) jet.sprayTicks else 0
        if (jet.intensity > 0f) {
            val start = sentry.getShootPos("Main", 1f)
            val end = start.add(sentry.getShootVec("Main", 1f).normalize().scale(FlameClock.RANGE))
            val hit = sentry.level().clip(ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry))
            jet.length = start.distanceTo(hit.location)
        } else if (jet.previous == 0f) jets.remove(sentry)
    }

    fun volumeInstances(partial: Float, camera: Vec3, frustum: Frustum): FloatArray {
        val out = ArrayList<Float>()
        for ((sentry, jet) in jets) {
            val intensity = Mth.lerp(partial, jet.previous, jet.intensity)
            if (sentry.isRemoved || intensity <= 0f || jet.length <= 0.0) continue
            val start = sentry.getShootPos("Main", partial)
            val dir = sentry.getShootVec("Main", partial).normalize()
            val end = start.add(dir.scale(jet.length))
            val endRadius = FlameJet.radiusAt(jet.length)
            if (!frustum.isVisible(AABB(start, end).inflate(endRadius))) continue
            val at = start.subtract(camera)
            out += listOf(at.x, at.y, at.z, dir.x, dir.y, dir.z, jet.length, FlameJet.HALF_WIDTH, endRadius).map { it.toFloat() }
            out += listOf(intensity, (jet.sprayTicks + partial) / 20f, (sentry.id % 1000).toFloat())
        }
        return out.toFloatArray()
    }
}
