/*
 * Particle types of the mod: the three casing kinds ejected by sentries and emplacements, the
 * flame sentry's ignition smoke and the hellpod thruster jet. All are simple types without
 * extra data; the client registers their providers.
 */
package com.example.sbwhelldiver.init

import net.minecraft.core.particles.ParticleType
import net.minecraft.core.particles.SimpleParticleType
import net.minecraft.core.registries.Registries
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

object ModParticles {
    val PARTICLES: DeferredRegister<ParticleType<*>> = DeferredRegister.create(Registries.PARTICLE_TYPE, "sbw_helldiver")

    private fun simple(name: String): DeferredHolder<ParticleType<*>, SimpleParticleType> =
        PARTICLES.register(name) { -> SimpleParticleType(false) }

    val CANNON_CASING = simple("cannon_casing")
    val GATLING_CASING = simple("gatling_casing")
    val MACHINE_GUN_CASING = simple("machine_gun_casing")
    val IGNITION_SMOKE = simple("ignition_smoke")
    val HELLPOD_JET = simple("hellpod_jet")
}
