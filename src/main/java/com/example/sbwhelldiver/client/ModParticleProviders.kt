/*
 * The client's particle providers for the mod's particle types: the hellpod thruster jet draws
 * through HellpodJetParticle, whose provider also hands its sprites to HellpodJetParticle.emit.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.init.ModParticles
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent

@EventBusSubscriber(modid = "sbw_helldiver", bus = EventBusSubscriber.Bus.MOD, value = [Dist.CLIENT])
object ModParticleProviders {
    @SubscribeEvent
    fun register(event: RegisterParticleProvidersEvent) =
        event.registerSpriteSet(ModParticles.HELLPOD_JET.get(), HellpodJetParticle::Provider)
}
