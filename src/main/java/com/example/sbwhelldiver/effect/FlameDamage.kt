/*
 * Damage and burning dealt by the mod's weapons. source builds a damage source of one of the
 * mod's damage types (flame, laser_beam, tesla_arc), with the sentry as the direct cause and its
 * owner, when it has one, as the attacker. hit is one touch of a flame jet or fire: damage plus
 * burning. ignite only sets the target alight.
 */
package com.example.sbwhelldiver.effect

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

object FlameDamage {
    const val HIT_DAMAGE = 4f
    const val BURN_SECONDS = 5f
    const val IGNITE_SECONDS = 3f

    fun source(victim: Entity, type: String, sentry: Entity): DamageSource {
        val key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("sbw_helldiver", type))
        val holder = victim.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key)
        return DamageSource(holder, sentry, ((sentry as? AutoAimableEntity)?.owner as? Entity) ?: sentry)
    }

    fun hit(victim: LivingEntity, sentry: Entity) {
        victim.hurt(source(victim, "flame", sentry), HIT_DAMAGE)
        if (victim.isAlive && !victim.fireImmune()) victim.igniteForSeconds(BURN_SECONDS)
    }

    fun ignite(victim: Entity, sentry: Entity) {
        if (!victim.fireImmune()) victim.igniteForSeconds(IGNITE_SECONDS)
    }
}
