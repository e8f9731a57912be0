/*
 * Status effects of the mod. GAS marks an entity caught in gas, which gas mortars use to pass
 * over it. STUN, put on by tesla arcs, holds the entity's horizontal motion at zero while it lasts.
 */
package com.example.sbwhelldiver.init

import net.minecraft.core.registries.Registries
import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectCategory
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

object ModEffects {
    val EFFECTS: DeferredRegister<MobEffect> = DeferredRegister.create(Registries.MOB_EFFECT, "sbw_helldiver")

    class GasEffect : MobEffect(MobEffectCategory.HARMFUL, 0x9DB33A)

    class StunEffect : MobEffect(MobEffectCategory.HARMFUL, 0x7FD8FF) {
        override fun shouldApplyEffectTickThisTick(duration: Int, amplifier: Int) = true
        override fun applyEffectTick(entity: LivingEntity, amplifier: Int): Boolean {
            entity.deltaMovement = entity.deltaMovement.multiply(0.0, 1.0, 0.0)
            return true
        }
    }

    val GAS: DeferredHolder<MobEffect, GasEffect> = EFFECTS.register("gas") { -> GasEffect() }
    val STUN: DeferredHolder<MobEffect, StunEffect> = EFFECTS.register("stun") { -> StunEffect() }
}
