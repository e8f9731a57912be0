/*
 * Draws short-lived, fullbright exhaust jets as quads stretched along a nozzle axis, and spawns
 * white and dark smoke puffs beside a descending pod. The Provider stores its sprite set in the
 * companion, so emit can build jets tied to a pod without going through the particle type. emit
 * places each jet at the pod's offset, rotated by the pod's yaw, and tick then recomputes that
 * position from the anchor every tick until the pod stops falling or the lifetime runs out. Jets
 * with no anchor drift with their velocity and vanish when they touch the ground. When the
 * sbw_helldiver.beaconSmokeTest system property is true, the companion counters tally created,
 * rendered and smoke particles.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Camera
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.ParticleProvider
import net.minecraft.client.particle.ParticleRenderType
import net.minecraft.client.particle.SpriteSet
import net.minecraft.client.particle.TextureSheetParticle
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.core.particles.SimpleParticleType
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

/**
 * Fullbright exhaust jet quad stretched along a thruster axis, optionally anchored to a falling pod.
 */
class HellpodJetParticle(
    level: ClientLevel,
    x: Double,
    y: Double,
    z: Double,
    vx: Double,
    vy: Double,
    vz: Double,
    sprites: SpriteSet,
    private val anchor: Entity? = null,
    private val offset: Vec3 = Vec3.ZERO,
    private val sample: Int = 0,
    private val direction: Vec3 = Vec3(0.0, -1.0, 0.0)
) : TextureSheetParticle(level, x, y, z) {
    init {
        xd = vx
        yd = vy
        zd = vz
        // Four to six client ticks.
        lifetime = 4 + random.nextInt(3)
        friction = 0.98f
        gravity = 0f
        setSize(0.03f, 0.03f)
        pickSprite(sprites)
        quadSize = 0.150f + random.nextFloat() * 0.025f
        // probe is a getter, so the system property is read again on every access rather than
        // once.
        if (probe) created++
    }

    override fun tick() {
        if (anchor != null) {
            // Follows the pod while it falls; removed once the pod is gone or no longer falling.
            val tracksPod = !anchor.isRemoved &&
                    (anchor !is AbstractHellpodEntity || anchor.phase == AbstractHellpodEntity.Phase.FALLING)
            // The anchored path returns before super.tick(), so it must advance age itself. With
            // lifetime 4, the ticks at ages 0 to 3 pass, and the fifth tick sees age 4 and removes
            // the jet.
            if (!tracksPod || age++ >= lifetime) { remove(); return }
            // Offset and direction are given in the pod's local frame; rotating them by the
            // negated yaw in radians makes them turn with the pod.
            val base = offset.yRot(-anchor.yRot * Mth.DEG_TO_RAD)
            val nozzle = direction.yRot(-anchor.yRot * Mth.DEG_TO_RAD)
            // Sample 0 sits just off the nozzle, while higher samples start farther along the axis
            // and move outward 0.1 per tick. For example, sample 2 at age 3 gives 0.5 + 0.3 = 0.8.
            val extension = if (sample == 0) 0.005 else sample * 0.25 + age * 0.1
            val current = base.add(nozzle.scale(extension))
            // The previous position comes from the anchor's previous position, so render
            // interpolation follows the pod's own and the jet does not trail it by a tick.
            xo = anchor.xo + current.x
            yo = anchor.yo + current.y
            zo = anchor.zo + current.z
            setPos(anchor.x + current.x, anchor.y + current.y, anchor.z + current.z)
            // Fades linearly; with lifetime 5, age 2 gives alpha 0.6.
            alpha = (1.0f - age.toFloat() / lifetime).coerceAtLeast(0.0f)
            return
        }
        super.tick()
        alpha = (1.0f - age.toFloat() / lifetime).coerceAtLeast(0f)
        if (onGround) remove()
    }

    /**
     * 0xF000F0 packs full block light and full sky light, so the jet ignores surrounding darkness.
     */
    override fun getLightColor(partial: Float): Int = 0xF000F0
    override fun getRenderType(): ParticleRenderType = ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT

    override fun render(buffer: VertexConsumer, camera: Camera, partial: Float) {
        // Counts particles that actually reach the renderer.
        if (probe) rendered++
        val nozzle = if (anchor != null) direction.yRot(-anchor.yRot * Mth.DEG_TO_RAD) else direction
        // Crossing the nozzle axis with the camera's forward vector gives a width axis
        // perpendicular to both, so the quad turns about its length to face the viewer.
        val right = Vector3f(nozzle.x.toFloat(), nozzle.y.toFloat(), nozzle.z.toFloat())
            .cross(Vector3f(0f, 0f, -1f).rotate(camera.rotation()))
        // When the camera looks straight down the nozzle, the cross product nearly vanishes; a
        // fixed X axis avoids normalizing a near-zero vector.
        if (right.lengthSquared() < 1.0e-5f) right.set(1f, 0f, 0f) else right.normalize()
        right.mul(quadSize)
        val px = Mth.lerp(partial.toDouble(), xo, x) - camera.position.x
        val py = Mth.lerp(partial.toDouble(), yo, y) - camera.position.y
        val pz = Mth.lerp(partial.toDouble(), zo, z) - camera.position.z
        // Length shrinks as the jet fades: 2.3 at alpha 1 and 1.35 at alpha 0, and sampled jets
        // get three quarters of that.
        val length = (1.35 + alpha * 0.95) * if (sample == 0) 1.0 else 0.75
        fun vertex(side: Int, rear: Boolean, u: Float, v: Float) {
            val distance = if (rear) length else 0.0
            buffer.vertex(
                px + right.x * side + nozzle.x * distance,
                py + right.y * side + nozzle.y * distance,
                pz + right.z * side + nozzle.z * distance
            ).uv(u, v).color(1f, 0.95f, 0.72f, alpha).uv2(0xF000F0).endVertex()
        }
        // Corners run rear-left, front-left, front-right, rear-right, so the texture's top edge
        // lies at the far end and its bottom edge at the nozzle.
        vertex(-1, true, getU0(), getV0())
        vertex(-1, false, getU0(), getV1())
        vertex(1, false, getU1(), getV1())
        vertex(1, true, getU1(), getV0())
    }

    class Provider(private val sprites: SpriteSet) : ParticleProvider<SimpleParticleType> {
        /**
         * Until a Provider is constructed, registeredSprites stays null and emit returns without
         * spawning anything.
         */
        init { registeredSprites = sprites }

        override fun createParticle(
            type: SimpleParticleType,
            level: ClientLevel,
            x: Double,
            y: Double,
            z: Double,
            vx: Double,
            vy: Double,
            vz: Double
        ): HellpodJetParticle = HellpodJetParticle(level, x, y, z, vx, vy, vz, sprites)
    }

    companion object {
        private val probe: Boolean get() = java.lang.Boolean.getBoolean("sbw_helldiver.beaconSmokeTest")
        private var registeredSprites: SpriteSet? = null
        var created = 0
        // Particles reaching HellpodJetParticle.render.
        var rendered = 0
        var whiteSmoke = 0
        var blackSmoke = 0

        fun emit(pod: Entity, offset: Vec3, sample: Int, direction: Vec3) {
            val sprites = registeredSprites ?: return
            val level = pod.level() as? ClientLevel ?: return
            // Uses the same placement tick computes at age 0, so the first frame and the first
            // tick agree.
            val position = pod.position().add(offset.yRot(-pod.yRot * Mth.DEG_TO_RAD))
                .add(direction.yRot(-pod.yRot * Mth.DEG_TO_RAD).scale(if (sample == 0) 0.005 else sample * 0.25))
            val particle = HellpodJetParticle(
                level, position.x, position.y, position.z, 0.0, -0.35, 0.0,
                sprites, pod, offset, sample, direction
            )
            // The previous position is the pod's previous position plus the same offset, so the
            // first frame interpolates along with the pod.
            particle.xo = pod.xo + position.x - pod.x
            particle.yo = pod.yo + position.y - pod.y
            particle.zo = pod.zo + position.z - pod.z
            Minecraft.getInstance().particleEngine.add(particle)
        }

        fun emitSmoke(pod: AbstractHellpodEntity, offset: Vec3, direction: Vec3) {
            val axis = direction.yRot(-pod.yRot * Mth.DEG_TO_RAD)
            val origin = pod.position().add(offset.yRot(-pod.yRot * Mth.DEG_TO_RAD))
            // Drift outward along the thruster axis, plus part of the pod's downward motion.
            val drift = axis.scale(0.28).add(0.0, (pod.y - pod.yo).coerceAtMost(0.0) * 0.9, 0.0)
            val engine = Minecraft.getInstance().particleEngine

            // White cloud core close to the nozzle.
            val white = engine.createParticle(
                ParticleTypes.CLOUD, origin.add(axis.scale(0.80)).x,
                origin.add(axis.scale(0.80)).y, origin.add(axis.scale(0.80)).z,
                drift.x, drift.y, drift.z
            )
            // createParticle can return null; in that case nothing is tinted or counted.
            if (white != null) {
                white.setColor(0.96f, 0.96f, 0.94f)
                white.scale(1.25f)
                // White puffs live 20 to 26 ticks, and the dark ones below live 22 to 28.
                white.setLifetime(20 + pod.level().random.nextInt(7))
                if (probe) whiteSmoke++
            }

            // Dark smoke farther back along the axis, lasting slightly longer than the white core.
            val blackOrigin = origin.add(axis.scale(1.25))
            // Dark smoke drifts 10% faster sideways than the white core but shares its vertical
            // drift.
            val black = engine.createParticle(
                ParticleTypes.LARGE_SMOKE, blackOrigin.x, blackOrigin.y, blackOrigin.z,
                drift.x * 1.10, drift.y, drift.z * 1.10
            )
            if (black != null) {
                black.setColor(0.10f, 0.11f, 0.10f)
                black.scale(1.15f)
                black.setLifetime(22 + pod.level().random.nextInt(7))
                if (probe) blackSmoke++
            }
        }
    }
}
