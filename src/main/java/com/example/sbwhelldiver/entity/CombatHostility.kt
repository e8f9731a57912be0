/*
 * Which living things a sentry counts as enemies: hostile mobs always, a mob the owner has
 * attacked (it was last hurt by the owner), and every other mob too when neutral mobs are to be
 * attacked.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.monster.Enemy

object CombatHostility {
    fun isHostileTo(candidate: LivingEntity, owner: Entity?, attackNeutral: Boolean): Boolean =
        candidate is Enemy || attackNeutral || (owner != null && candidate.lastHurtByMob == owner)
}
