/*
 * Drives client-side sound and animation for shield generator entities and draws their shield dome
 * and emitter beam. update keeps per-entity flags so the maintain loop and the break sequence
 * start or stop only when the entity's state changes. renderScene walks the rendered generators,
 * derives growth and fade factors, and loads them into shared shader uniforms. It then draws a
 * sphere mesh and flushes it before the next generator overwrites the uniforms, and, while the
 * shield is online, also draws a two-layer beam.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import java.util.WeakHashMap
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f

object ShieldGeneratorClient {
    private class State {
        var loop = false
        var broken = false
    }

    /**
     * Weak keys let an entry disappear once the entity is no longer strongly referenced elsewhere.
     */
    private val states = WeakHashMap<ShieldGeneratorEntity, State>()
    /**
     * Incremented once per generator drawn, not once per renderScene call.
     */
    var renderedFrames: Int = 0
        private set
    var renderedImpactFrames: Int = 0
        private set

    fun update(g: ShieldGeneratorEntity) {
        val s = states.getOrPut(g) { State() }
        // Edge-triggered: the loop is scheduled once when the shield comes online and stopped once
        // when it goes offline.
        if (g.shieldOnline && !s.loop) {
            SoundTimeline.schedule(g, "animation.shield.maintain")
            s.loop = true
        }
        if (!g.shieldOnline && s.loop) {
            SoundTimeline.stopMatching(g) { it == "sfx_shield_maintain" }
            s.loop = false
        }
        // broken is never reset, so the break sequence runs once per State. The sound plays only
        // if the break is under 20 ticks old, so a generator first seen long after breaking gets
        // the held animation silently.
        if (g.shieldBroken && !s.broken) {
            if (g.brokenAt >= 0 && g.level().gameTime - g.brokenAt < 20) {
                SoundTimeline.schedule(g, "animation.shield.break")
            }
            g.animationInstance?.context?.let {
                it.stopAnimation("animation.helldiver.deployed", 0)
                it.playAnimation("animation.shield.broken", AnimationPlayType.PLAY_ONCE_HOLD, 0)
            }
            s.broken = true
        }
        if (g.phase == AbstractHellpodEntity.Phase.RETRACTING) {
            g.animationInstance?.context?.stopAnimation("animation.shield.broken", 0)
        }
    }

    fun renderScene(
        partial: Float,
        camera: Vec3,
        pose: PoseStack,
        buffers: MultiBufferSource,
        flush: Runnable,
    ) {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val shader = ShieldRenderTypes.shader() ?: return
        val matrix = pose.last().pose()
        for (g in level.entitiesForRendering().filterIsInstance<ShieldGeneratorEntity>()) {
            val now = level.gameTime + partial.toDouble()
            val brokenAge = if (g.brokenAt >= 0) now - g.brokenAt else 1000.0
            // Grows from 0 to 1 over the first 12 ticks of ACTIVE; for example, phaseAge 6 with
            // partial 0 gives 0.5.
            val formation = if (g.phase == AbstractHellpodEntity.Phase.ACTIVE) {
                (g.phaseAge + partial) / 12.0
            } else 1.0
            // Broken shields fade linearly over 12 ticks after brokenAt, and retracting ones over
            // 12 ticks of the phase. Anything else not active gives 0, so it is skipped below.
            val fading = when {
                g.shieldBroken -> (1 - brokenAge / 12).coerceIn(0.0, 1.0)
                g.phase == AbstractHellpodEntity.Phase.RETRACTING ->
                    (1 - (g.phaseAge + partial) / 12.0).coerceIn(0.0, 1.0)
                g.phase == AbstractHellpodEntity.Phase.ACTIVE && !g.isWreck -> 1.0
                else -> 0.0
            }
            // The range test is squared, so 192 blocks becomes 36864.
            if (fading <= 0.0 || g.distanceToSqr(camera.x, camera.y, camera.z) > 192.0 * 192.0) continue

            val center = g.shieldCenter(partial).subtract(camera)
            // The center is camera-relative, so its negation points from the shield toward the
            // camera.
            val viewVector = center.scale(-1.0)
            val f = formation.coerceIn(0.0, 1.0)
            // Smoothstep of f with a floor of 0.015 keeps the radius at 0.225 or more; f = 0.5
            // gives 7.5. While retracting, it shrinks with fading but not below 0.4, which is 6.
            val radius = ShieldGeneratorEntity.RADIUS * (f * f * (3 - 2 * f)).coerceAtLeast(0.015) *
                if (g.phase == AbstractHellpodEntity.Phase.RETRACTING) maxOf(0.4, fading) else 1.0
            shader.getUniform("ShieldCenter")?.set(center.x.toFloat(), center.y.toFloat(), center.z.toFloat())
            shader.getUniform("ShieldRadius")?.set(radius.toFloat())
            shader.getUniform("Strength")?.set(fading.toFloat())
            shader.getUniform("EffectTime")?.set((now / 20 % 1000).toFloat())
            shader.getUniform("BreakFlash")?.set(
                if (g.shieldBroken) exp(-brokenAge * 0.35).toFloat() else 0f,
            )
            shader.getUniform("ViewVector")?.set(viewVector.x.toFloat(), viewVector.y.toFloat(), viewVector.z.toFloat())
            // List type 10 is the NBT compound tag. Only the first 8 hits are uploaded, and empty
            // slots get age 100 at the origin, so they read as long expired.
            val hits = g.shieldHits.getList("hits", 10)
            var liveHits = 0
            for (i in 0 until 8) {
                val hit = hits.getOrNull(i) as? CompoundTag
                val age = if (hit == null) 100.0 else (now - hit.getLong("time")) / 20.0
                val point = hit?.let {
                    Vec3(
                        it.getDouble("x"),
                        it.getDouble("y"),
                        it.getDouble("z"),
                    ).normalize()
                } ?: Vec3.ZERO
                // A hit counts as live for 1.2 seconds; hits with a future time give a negative
                // age and are not counted.
                if (age in 0.0..1.2) liveHits++
                shader.getUniform("Hit$i")?.set(point.x.toFloat(), point.y.toFloat(), point.z.toFloat(), age.toFloat())
            }
            shader.getUniform("EffectMode")?.set(0f)
            val out = buffers.getBuffer(ShieldRenderTypes.ENERGY)
            val lat = 32
            val lon = 96
            // 32 by 96 quads whose corners run up to index lat and lon, closing the sphere at both
            // poles and at the seam; UV follows the grid.
            for (y in 0 until lat) for (x in 0 until lon) {
                for ((yy, xx) in arrayOf(y to x, y + 1 to x, y + 1 to x + 1, y to x + 1)) {
                    val p = point(lat, lon, center, radius, yy, xx)
                    out.vertex(matrix, p.x.toFloat(), p.y.toFloat(), p.z.toFloat())
                        .color(1f, 1f, 1f, 1f).uv(xx.toFloat() / lon, yy.toFloat() / lat).endVertex()
                }
            }
            // Flushing here is needed because the uniforms are shared, and the next generator
            // would otherwise overwrite them before this dome is drawn.
            flush.run()

            if (g.shieldOnline) {
                shader.getUniform("EffectMode")?.set(1f)
                val beam = buffers.getBuffer(ShieldRenderTypes.ENERGY)
                val start = g.emitter(partial).subtract(camera)
                val end = center.add(0.0, radius, 0.0)
                // A horizontal vector perpendicular to the view; when looking straight up or down
                // it collapses, so the x axis is used.
                val right = Vec3(viewVector.z, 0.0, -viewVector.x).normalize().let {
                    if (it.lengthSqr() < 0.1) Vec3(1.0, 0.0, 0.0) else it
                }
                // A wide faint outer layer, then a narrow bright core.
                beamLayer(start, right, end, beam, matrix, 0.16, 0.38, 0.25f)
                beamLayer(start, right, end, beam, matrix, 0.04, 0.065, 0.95f)
                flush.run()
            }
            renderedFrames++
            if (liveHits > 0) renderedImpactFrames++
        }
    }

    // Point on the sphere for latitude band y and longitude segment x
    private fun point(lat: Int, lon: Int, center: Vec3, radius: Double, y: Int, x: Int): Vec3 {
        // a is the polar angle from the top pole (y = +radius) and b is the azimuth.
        val a = Math.PI * y / lat
        val b = Math.PI * 2.0 * x / lon
        return center.add(sin(a) * cos(b) * radius, cos(a) * radius, sin(a) * sin(b) * radius)
    }

    private fun beamLayer(
        start: Vec3,
        right: Vec3,
        end: Vec3,
        beam: VertexConsumer,
        matrix: Matrix4f,
        base: Double,
        top: Double,
        opacity: Float,
    ) {
        // The quad tapers from half-width base at the emitter to top at the dome, with u across
        // and v along the beam.
        for ((p, uv) in arrayOf(
            start.subtract(right.scale(base)) to (0f to 0f),
            end.subtract(right.scale(top)) to (0f to 1f),
            end.add(right.scale(top)) to (1f to 1f),
            start.add(right.scale(base)) to (1f to 0f),
        )) {
            beam.vertex(matrix, p.x.toFloat(), p.y.toFloat(), p.z.toFloat()).color(1f, 1f, 1f, opacity)
                .uv(uv.first, uv.second).endVertex()
        }
    }
}
