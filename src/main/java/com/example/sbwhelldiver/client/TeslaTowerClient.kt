/*
 * Drives the client-side look of a sentry tower's tesla effect. tick runs each client tick: it
 * plays sounds and animations through SoundTimeline, spawns spark particles, and copies the
 * tower's latest arc snapshot into a per-tower State. render reads that State to draw
 * camera-facing ribbons for the corona, the column and the bolts, plus glow quads. It returns
 * early until tick has created the State. effectBounds gives a box that covers every drawn part,
 * and clear drops all cached states.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.TeslaClock
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.util.RandomSource
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

object TeslaTowerClient {
    /**
     * Used only for particle jitter; ribbon geometry instead takes seeds built from the frame,
     * serial and entity id.
     */
    private val cosmeticRandom: RandomSource = RandomSource.create()

    /**
     * Keys are held weakly, so a State can be collected once its tower entity is no longer
     * referenced elsewhere.
     */
    private val states = WeakHashMap<SentryHellpodEntity, State>()

    fun tick(tower: SentryHellpodEntity) {
        val state = states.getOrPut(tower) { State() }
        // Leaving ACTIVE, or wrecking, cancels the pending charge timeline. Charge sounds are
        // stopped only if a charge was under way. Activation sounds are cut only for wreck, SPENT
        // or RETRACTING. The reset of active means the activation animation replays on the next
        // entry into ACTIVE.
        if (tower.phase != AbstractHellpodEntity.Phase.ACTIVE || tower.isWreck) {
            SoundTimeline.cancel(tower, "tesla_charge")
            if (state.charging) SoundTimeline.stopMatching(tower) { it.startsWith("sfx_tesla_charge") }
            if (tower.isWreck || tower.phase == AbstractHellpodEntity.Phase.SPENT || tower.phase == AbstractHellpodEntity.Phase.RETRACTING) {
                SoundTimeline.stopMatching(tower) { it.startsWith("sfx_tesla_activate_") }
            }
            state.active = false
            state.charging = false
            state.points = emptyList()
            return
        }

        // The activation animation is scheduled once per entry into ACTIVE.
        if (!state.active) {
            SoundTimeline.schedule(tower, ANIMATION_ACTIVATE)
            state.active = true
        }

        // Sounds change only on charge transitions, not every tick. The current charge age is
        // passed with the charge animation under the cancel key tesla_charge.
        val charging = tower.teslaState == TeslaClock.State.CHARGING
        if (charging != state.charging) {
            if (charging) {
                SoundTimeline.schedule(tower, ANIMATION_CHARGE, tower.teslaChargeAge, "tesla_charge")
            } else {
                SoundTimeline.cancel(tower, "tesla_charge")
                SoundTimeline.schedule(tower, ANIMATION_CHARGE_STOP)
            }
            state.charging = charging
        }

        val data = tower.teslaArcData
        val serial = data.getInt("Serial")
        // A changed Serial marks a new arc. A stale snapshot, more than 10 ticks from the current
        // game time, still consumes the serial so it is never retried, but leaves points, born and
        // attack untouched.
        if (serial != state.serial) {
            state.serial = serial
            if (abs(tower.level().gameTime - data.getLong("Time")) <= 10L) {
                // The count is clamped to 0..4, so at most the keys X0..X3 are read.
                val count = data.getInt("Count").coerceIn(0, 4)
                state.born = tower.tickCount
                state.attack = data.getBoolean("Attack")
                state.points = (0 until count).map { index ->
                    Vec3(
                        data.getDouble("X$index"),
                        data.getDouble("Y$index"),
                        data.getDouble("Z$index"),
                    )
                }
                SoundTimeline.schedule(tower, if (state.attack) ANIMATION_DISCHARGE else ANIMATION_IDLE)
                // The first point is the arc's source, so sparks appear only where the arc lands:
                // 20 per point for an attack, 2 otherwise.
                state.points.drop(1).forEach { point ->
                    repeat(if (state.attack) 20 else 2) {
                        tower.level().addParticle(
                            ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z,
                            (cosmeticRandom.nextDouble() - 0.5) * 0.22,
                            cosmeticRandom.nextDouble() * 0.16,
                            (cosmeticRandom.nextDouble() - 0.5) * 0.22,
                        )
                    }
                }
            }
        }

        // On every other tick while charging, three sparks spawn on a horizontal ring of radius
        // 0.7 around the origin, each offset vertically by up to ±0.5.
        if (charging && tower.tickCount % 2 == 0) {
            val origin = tower.teslaOrigin()
            repeat(3) {
                val angle = cosmeticRandom.nextDouble() * Math.PI * 2.0
                tower.level().addParticle(
                    ParticleTypes.ELECTRIC_SPARK,
                    origin.x + cos(angle) * 0.7,
                    origin.y + (cosmeticRandom.nextDouble() - 0.5),
                    origin.z + sin(angle) * 0.7,
                    (cosmeticRandom.nextDouble() - 0.5) * 0.14,
                    (cosmeticRandom.nextDouble() - 0.5) * 0.14,
                    (cosmeticRandom.nextDouble() - 0.5) * 0.14,
                )
            }
        }
    }

    /**
     * The box spans from 0.8 above the feet to the tesla origin, widened by 3.2. For 9 ticks after
     * an arc, the longest discharge duration, it also covers each arc point plus 3.5. It is null
     * whenever render would draw nothing.
     */
    fun effectBounds(tower: SentryHellpodEntity): AABB? {
        if (tower.phase != AbstractHellpodEntity.Phase.ACTIVE || tower.isWreck) return null
        var bounds = AABB(tower.position().add(0.0, 0.8, 0.0), tower.teslaOrigin()).inflate(3.2)
        val state = states[tower]
        if (state != null && tower.tickCount - state.born < 9) {
            for (point in state.points) {
                bounds = bounds.minmax(AABB(point, point).inflate(3.5))
            }
        }
        return bounds
    }

    fun render(
        tower: SentryHellpodEntity,
        partial: Float,
        pose: PoseStack,
        buffers: MultiBufferSource,
    ) {
        if (tower.phase != AbstractHellpodEntity.Phase.ACTIVE || tower.isWreck || !TeslaRenderTypes.isReady()) return
        val state = states[tower] ?: return
        val entityPos = tower.getPosition(partial)
        // Vertices are built relative to the entity position, so the camera is moved into the same
        // space.
        val camera = Minecraft.getInstance().gameRenderer.mainCamera.position.subtract(entityPos)
        val matrix = pose.last().pose()
        val time = tower.tickCount + partial.toDouble()
        val flashes = mutableListOf<Triple<Vec3, Double, Double>>()
        val origin = tower.teslaOrigin(partial).subtract(entityPos)
        val charging = tower.teslaState == TeslaClock.State.CHARGING
        // Charge progress ramps from 0 to 1 over 20 ticks. For example, an age of 10 with a
        // partial of 0 gives 0.5.
        val progress = if (charging) ((tower.teslaChargeAge + partial) / TeslaClock.CHARGE_TICKS).coerceIn(0f, 1f).toDouble() else 0.0
        val dischargeAge = time - state.born
        val dischargeDuration = if (state.attack) 9.0 else 5.5
        // A discharge is drawn for 9 ticks on an attack and 5.5 otherwise, and it needs two points
        // to form at least one link.
        val active = dischargeAge >= 0.0 && dischargeAge < dischargeDuration && state.points.size >= 2

        // The origin glow is always added. While charging, its radius grows from 0.75 to 2.85;
        // otherwise it pulses slightly around 0.6.
        flashes += Triple(
            origin,
            if (charging) 0.75 + progress * 2.1 else 0.6 + sin(time * 0.29) * 0.035,
            if (charging) 0.65 + progress * 0.3 else 0.66 + 0.06 * sin(time * 0.41),
        )
        val ribbon = buffers.getBuffer(TeslaRenderTypes.ARC)
        if (charging) {
            // The corona is regenerated only when the two-tick frame changes, so render calls
            // between ticks reuse the same strands.
            val frame = (tower.tickCount / 2).toLong()
            if (state.coronaFrame != frame) {
                state.coronaFrame = frame
                state.corona = TeslaLightning.corona(frame * 109 + tower.id * 817L, progress)
            }
            state.corona.forEachIndexed { index, strand ->
                renderRibbon(camera, time, ribbon, matrix, strand, origin, 0.20 + progress * 0.12, 0.72 + progress * 0.28, frame + index)
            }
        }

        if (charging || active) {
            val frame = (tower.tickCount / 2).toLong()
            if (state.columnFrame != frame) {
                state.columnFrame = frame
                state.column = TeslaLightning.columnArcs(
                    frame * 131 + tower.id * 817L,
                    (tower.profile.aimHeight - 1.05).coerceIn(0.5, 4.0),
                )
            }
            // The charging strength runs from 0.55 to 0.95. A discharge fades as (1 -
            // age/duration)^0.35; for example, age 4.5 of 9 gives 0.5^0.35 ≈ 0.78.
            val strength = if (charging) 0.55 + progress * 0.4 else (1.0 - dischargeAge / dischargeDuration).pow(0.35)
            state.column.forEachIndexed { index, strand ->
                renderRibbon(camera, time, ribbon, matrix, strand, origin, if (charging) 0.20 + progress * 0.08 else 0.28, strength, frame + index)
            }
        }

        if (active) {
            // Bolt geometry is built once per serial, with one bolt for each consecutive pair of
            // points.
            if (state.geometrySerial != state.serial) {
                state.geometrySerial = state.serial
                state.strands = buildList {
                    state.points.zipWithNext().forEachIndexed { link, (from, to) ->
                        addAll(
                            TeslaLightning.bolt(
                                TeslaLightning.Point(from.x, from.y, from.z),
                                TeslaLightning.Point(to.x, to.y, to.z),
                                state.serial * 9187L + tower.id * 211L + link * 137,
                                state.attack,
                                if (state.attack) 1.0 else 0.72,
                            )
                        )
                    }
                }
                // An attack gets one impact burst per landing point, index-aligned with
                // points.drop(1).
                state.impacts = if (state.attack) {
                    state.points.drop(1).mapIndexed { index, _ ->
                        TeslaLightning.impactBurst(state.serial * 3719L + tower.id * 211L + index * 137)
                    }
                } else {
                    emptyList()
                }
            }
            // A Gaussian bump peaks at 0.38 at age 2.4 with width 0.55. At age 0 it is about 0, so
            // strength starts at exp(0) × 1 = 1.
            val startupFlash = if (state.attack) 0.38 * exp(-((dischargeAge - 2.4) / 0.55).pow(2.0)) else 0.0
            // For example, at attack age 2.4: exp(-0.744) ≈ 0.475, plus 0.38 gives 0.855. The fade
            // factor (1 - 2.4/9)^0.35 ≈ 0.897, so the strength is about 0.77.
            val strength = ((exp(-dischargeAge * 0.31) + startupFlash) * (1.0 - dischargeAge / dischargeDuration).pow(0.35)).coerceIn(0.0, 1.0)
            // The arc points are in world coordinates, so an offset of -entityPos brings them into
            // entity-local space.
            state.strands.forEachIndexed { index, strand ->
                renderRibbon(camera, time, ribbon, matrix, strand, entityPos.scale(-1.0), if (state.attack) 0.68 else 0.34, strength, state.serial * 53L + index)
            }
            if (state.attack) {
                flashes += Triple(origin, 1.0 + dischargeAge * 0.12, strength * 0.8)
                state.points.drop(1).forEachIndexed { index, worldPoint ->
                    val point = worldPoint.subtract(entityPos)
                    val impactScale = strength * exp(-dischargeAge * 0.12)
                    state.impacts.getOrNull(index)?.forEachIndexed { strandIndex, strand ->
                        renderRibbon(camera, time, ribbon, matrix, strand, point, 0.38, impactScale, state.serial * 73L + index * 19 + strandIndex)
                    }
                    flashes += Triple(point, 1.3 + dischargeAge * 0.12, strength * 0.85)
                }
            }
        }

        // Each flash becomes one quad facing the camera, drawn with the PLASMA render type.
        if (flashes.isNotEmpty()) {
            val flash = buffers.getBuffer(TeslaRenderTypes.PLASMA)
            flashes.forEach { (center, radius, alpha) ->
                val toCamera = camera.subtract(center).normalize()
                // When the view looks straight up or down, the cross product with world up
                // collapses, so the X axis is used instead.
                var right = toCamera.cross(Vec3(0.0, 1.0, 0.0)).normalize()
                if (right.lengthSqr() < 0.01) right = Vec3(1.0, 0.0, 0.0)
                val up = right.cross(toCamera).normalize()
                val rightScaled = right.scale(radius)
                val upScaled = up.scale(radius)
                val vertices = listOf(
                    center.subtract(rightScaled).subtract(upScaled),
                    center.add(rightScaled).subtract(upScaled),
                    center.add(rightScaled).add(upScaled),
                    center.subtract(rightScaled).add(upScaled),
                )
                // These UV corners follow the same winding as the vertex list above.
                val uv = listOf(0f to 0f, 1f to 0f, 1f to 1f, 0f to 1f)
                vertices.forEachIndexed { index, vertex ->
                    flash.vertex(matrix, vertex.x.toFloat(), vertex.y.toFloat(), vertex.z.toFloat())
                        .color(1f, 1f, 1f, alpha.toFloat())
                        .uv(uv[index].first, uv[index].second)
                        .endVertex()
                }
            }
        }
    }

    fun clear() = states.clear()

    private fun renderRibbon(
        camera: Vec3,
        time: Double,
        ribbon: VertexConsumer,
        matrix: Matrix4f,
        strand: TeslaLightning.Strand,
        origin: Vec3,
        width: Double,
        alpha: Double,
        seed: Long,
    ) {
        // Interior points wobble by up to 0.018 over time, while the endpoints stay fixed so
        // strands stay joined to their anchors.
        val points = strand.points.mapIndexed { index, point ->
            val wobble = if (index == 0 || index == strand.points.lastIndex) 0.0 else 0.018
            Vec3(
                point.x + sin(index * 2.71 + time * 2.8 + seed % 97) * wobble,
                point.y + cos(index * 1.37 - time * 3.1 + seed % 71) * wobble,
                point.z + sin(index * 1.91 + time * 2.4) * wobble,
            ).add(origin)
        }
        if (points.size < 2) return
        val lengths = DoubleArray(points.size)
        // This holds the cumulative length along the strand, which feeds the green channel.
        for (index in 1 until points.size) lengths[index] = lengths[index - 1] + points[index].distanceTo(points[index - 1])
        val opacity = (alpha * strand.strength).coerceIn(0.0, 1.0).toFloat()
        for (index in 0 until points.lastIndex) {
            val segmentVector = points[index + 1].subtract(points[index])
            val segmentLength = segmentVector.length()
            // Near-zero segments are skipped, because the tangent would need a division by their
            // length.
            if (segmentLength < 1.0e-6) continue
            val tangent = segmentVector.scale(1.0 / segmentLength)
            // The side axis is perpendicular to both the segment and the line to the camera, so
            // the quad faces the viewer. There are two fallbacks for when the segment points at
            // the camera or straight up.
            var side = tangent.cross(camera.subtract(points[index])).normalize()
            if (side.lengthSqr() < 0.01) side = tangent.cross(Vec3(0.0, 1.0, 0.0)).normalize()
            if (side.lengthSqr() < 0.01) side = Vec3(1.0, 0.0, 0.0)
            // The taper is sampled at each segment's midpoint. For example, with 4 points, segment
            // 0 has progress 1/6 and a taper of (5/6)^0.65 ≈ 0.89, with a floor of 0.025.
            val progress = (index + 0.5) / points.lastIndex
            val taper = if (strand.tapered) (1.0 - progress).pow(0.65).coerceAtLeast(0.025) else 1.0
            val segmentWidth = width * strand.width * taper * (0.92 + 0.08 * sin(index * 1.51 + seed % 53));
            // Quantize the segment's log2 aspect ratio (range -5..7) to 8 bits; it travels in the red color channel.
            val logAspect = log2(segmentLength / segmentWidth)
            // For example, a length of 1 and a width of 0.125 give log2 8 = 3, which maps to
            // (8/12) × 255 = 170.
            val aspectByte = ((logAspect + 5.0) / 12.0 * 255.0).roundToInt().coerceIn(0, 255)
            // The aspect is rebuilt from the stored byte, so the geometry matches the value sent
            // in the red channel exactly.
            val aspect = 2.0.pow(aspectByte / 255.0 * 12.0 - 5.0)
            // The half-width and the extension past each end are both length/aspect, which is
            // about the segment width. For example, an aspect of 8 over length 1 gives 0.125.
            side = side.scale(segmentLength / aspect)
            val start = points[index].subtract(tangent.scale(segmentLength / aspect))
            val end = points[index + 1].add(tangent.scale(segmentLength / aspect))
            // Red carries the quantized aspect and green the cumulative length modulo 32, scaled
            // to 0..255. U spans aspect + 2 because the extended quad is length × (1 + 2/aspect)
            // long, measured in units of length/aspect.
            fun vertex(point: Vec3, u: Double, v: Float) {
                ribbon.vertex(matrix, point.x.toFloat(), point.y.toFloat(), point.z.toFloat())
                    .color(aspectByte, ((lengths[index] % 32.0) / 32.0 * 255).toInt(), 255, (opacity * 255).toInt())
                    .uv(u.toFloat(), v)
                    .endVertex()
            }
            vertex(start.subtract(side), 0.0, 0f)
            vertex(start.add(side), 0.0, 1f)
            vertex(end.add(side), aspect + 2.0, 1f)
            vertex(end.subtract(side), aspect + 2.0, 0f)
        }
    }

    private const val ANIMATION_ACTIVATE = "animation.tesla.activate"
    private const val ANIMATION_CHARGE = "animation.tesla.charge"
    private const val ANIMATION_CHARGE_STOP = "animation.tesla.charge_stop"
    private const val ANIMATION_DISCHARGE = "animation.tesla.discharge"
    private const val ANIMATION_IDLE = "animation.tesla.idle_arc"

    /**
     * The default born of -100 keeps the discharge inactive before the first arc. The MIN_VALUE
     * markers force geometry, corona and column to be generated on first use.
     */
    private class State {
        var active = false
        var charging = false
        var serial = 0
        var born = -100
        var attack = false
        var points: List<Vec3> = emptyList()
        var geometrySerial = Int.MIN_VALUE
        var strands: List<TeslaLightning.Strand> = emptyList()
        var impacts: List<List<TeslaLightning.Strand>> = emptyList()
        var coronaFrame = Long.MIN_VALUE
        var corona: List<TeslaLightning.Strand> = emptyList()
        var columnFrame = Long.MIN_VALUE
        var column: List<TeslaLightning.Strand> = emptyList()
    }
}
