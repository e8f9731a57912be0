/*
 * Builds and applies a chained tesla arc. First, chain walks outward from the first victim, adding
 * the nearest entity that passes eligible and clear until it reaches TeslaClock.MAX_VICTIMS or
 * finds no candidate. Then discharge hurts each listed entity once, on the server side only.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.effect.FlameDamage
import com.example.sbwhelldiver.init.ModEffects
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

/**
 * Arc that jumps from a sentry's first victim to the nearest eligible living
 * entities within jump range and with a clear line between them. Spectators
 * and creative players are never hit.
 */
object TeslaArc {
    fun eligible(target: LivingEntity): Boolean =
        target.isAlive && !target.isRemoved && !target.isSpectator && (target !is Player || !target.isCreative)

    /**
     * A MISS result means no block collider lies between the two points; fluids are ignored, and
     * entities never block the line.
     */
    fun clear(sentry: SentryHellpodEntity, from: Vec3, to: Vec3): Boolean =
        sentry.level().clip(
            ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry)
        ).type == HitResult.Type.MISS

    fun chain(sentry: SentryHellpodEntity, first: LivingEntity): List<LivingEntity> {
        // An ineligible first victim gives an empty chain instead of starting from someone else.
        if (!eligible(first)) return emptyList()
        val victims = mutableListOf(first)
        while (victims.size < TeslaClock.MAX_VICTIMS) {
            val from = victims.last().boundingBox.center
            // The box is a cube, so the squared-distance test trims it to a sphere: with a range
            // of 4, an offset of (3,3,0) is inside the box but gives 18 > 16. Equal distances fall
            // back to UUID order, so the pick is deterministic.
            val next = sentry.level().getEntitiesOfClass(
                LivingEntity::class.java,
                AABB(from, from).inflate(TeslaClock.JUMP_RANGE),
                { candidate ->
                    eligible(candidate) &&
                        victims.none { it.uuid == candidate.uuid } &&
                        from.distanceToSqr(candidate.boundingBox.center) <=
                        TeslaClock.JUMP_RANGE * TeslaClock.JUMP_RANGE &&
                        clear(sentry, from, candidate.boundingBox.center)
                }
            ).minWithOrNull(compareBy<LivingEntity> { from.distanceToSqr(it.boundingBox.center) }.thenBy { it.uuid })
                ?: break
            // The next search starts from this victim's center, so the arc hops along the chain
            // rather than radiating from the first victim.
            victims.add(next)
        }
        return victims
    }

    fun discharge(sentry: SentryHellpodEntity, victims: List<LivingEntity>) {
        if (sentry.level().isClientSide) return
        // Deduplicating by UUID and capping the list means a caller-built list still hits each
        // entity at most once. Eligibility is checked again because victims may have died or
        // changed since chain ran.
        victims.distinctBy { it.uuid }.take(TeslaClock.MAX_VICTIMS).forEach { victim ->
            if (eligible(victim)) {
                victim.hurt(FlameDamage.source(victim, "tesla_arc", sentry), TeslaClock.DAMAGE)
                // Only survivors get the stun and have their motion zeroed.
                if (victim.isAlive) {
                    victim.addEffect(MobEffectInstance(ModEffects.STUN, 2, 0, false, true, true))
                    victim.deltaMovement = Vec3.ZERO
                }
            }
        }
    }
}
