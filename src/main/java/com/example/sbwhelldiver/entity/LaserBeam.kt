/*
 * Traces a sentry's laser and applies its hit. trace caps the beam at BEAM_RANGE and clips it at
 * the first block collider, ignoring fluids, then keeps the nearest living entity or
 * anti-personnel mine along it. fire detonates that mine, or damages and ignites that target.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.effect.FlameDamage
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Dráha lúča laserovej vežičky. Zastaví sa o stenu, najbližší živý cieľ
 * alebo protipechotnú mínu.
 */
object LaserBeam {
    data class Trace(val end: Vec3, val target: LivingEntity?, val mine: AntiPersonnelMineEntity? = null)

    fun trace(
        sentry: SentryHellpodEntity,
        origin: Vec3,
        direction: Vec3,
    ): Trace {
        var end = origin.add(direction.normalize().scale(LaserClock.BEAM_RANGE))
        end = sentry.level().clip(ClipContext(origin, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, sentry)).location
        var nearest = end
        var hitLiving: LivingEntity? = null
        sentry.level().getEntitiesOfClass(
            LivingEntity::class.java, AABB(origin, end).inflate(0.08)
        ) { it.isAlive && !it.isSpectator }.forEach { candidate ->
            val clipped = candidate.boundingBox.inflate(0.05).let {
                // An origin inside the slightly inflated box counts as a hit at distance zero. A
                // box the segment misses yields null and is skipped.
                if (it.contains(origin)) origin else it.clip(origin, end).orElse(null)
            } ?: return@forEach
            // The <= lets a later candidate at the same distance replace an earlier one.
            if (origin.distanceToSqr(clipped) <= origin.distanceToSqr(nearest)) {
                nearest = clipped; hitLiving = candidate
            }
        }
        var hitMine: AntiPersonnelMineEntity? = null
        sentry.level().getEntitiesOfClass(
            AntiPersonnelMineEntity::class.java, AABB(origin, end).inflate(0.08)
        ) { !it.isRemoved }.forEach { mine ->
            val clipped = mine.boundingBox.inflate(0.05).let {
                if (it.contains(origin)) origin else it.clip(origin, end).orElse(null)
            } ?: return@forEach
            if (origin.distanceToSqr(clipped) <= origin.distanceToSqr(nearest)) {
                // Mines are checked after living targets against the same nearest point, so a mine
                // at an equal or shorter distance wins and clears the target. At most one of
                // target and mine ends up set.
                nearest = clipped; hitLiving = null; hitMine = mine
            }
        }
        return Trace(nearest, hitLiving, hitMine)
    }

    fun fire(sentry: SentryHellpodEntity, hit: Trace, damagePulse: Boolean) {
        hit.mine?.detonate()
        hit.target?.let { target ->
            if (damagePulse) target.hurt(FlameDamage.source(target, "laser_beam", sentry), LaserClock.DIRECT_DAMAGE)
            FlameDamage.ignite(target, sentry)
        }
    }
}
