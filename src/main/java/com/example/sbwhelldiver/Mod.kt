/*
 * Starts the sbw_helldiver mod. The loader runs the constructor once, and it attaches every
 * deferred registry to the mod event bus: blocks, items, entities, sounds, particles, effects,
 * creative tabs, menus, recipe serializers and types, and block entities. It also registers the
 * server and client config specs with the container and listens for capability and config events
 * on the same bus. Compatibility, machine-code and network setup are called inline. All of this
 * runs in the init block, so registrations happen in the order written.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.compat.TaczBootstrap
import com.example.sbwhelldiver.config.ClientModelConfig
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.config.TurretConfigs
import com.example.sbwhelldiver.init.ModBlocks
import com.example.sbwhelldiver.init.ModCreativeTabs
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.init.ModMenus
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.init.ModSounds
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.survival.BeaconCraftingRecipe
import com.example.sbwhelldiver.survival.MachineDeployment
import com.example.sbwhelldiver.survival.MachineRegistry
import com.example.sbwhelldiver.survival.SampleRecipe

import net.neoforged.fml.ModContainer
import net.neoforged.fml.config.ModConfig
import net.neoforged.fml.event.config.ModConfigEvent
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent

import thedarkcolour.kotlinforforge.neoforge.KotlinModLoadingContext

@net.neoforged.fml.common.Mod("sbw_helldiver")
class Mod(container: ModContainer) {
    init {
        // The mod-specific event bus; each deferred register has to be attached to it here, during
        // construction, before the registry events fire.
        val bus = KotlinModLoadingContext.get().kEventBus
        TaczBootstrap.register()
        ModBlocks.BLOCKS.register(bus)
        ModItems.ITEMS.register(bus)
        ModEntities.ENTITIES.register(bus)
        ModSounds.SOUNDS.register(bus)
        ModParticles.PARTICLES.register(bus)
        ModEffects.EFFECTS.register(bus)
        ModCreativeTabs.TABS.register(bus)
        ModMenus.MENUS.register(bus)
        BeaconCraftingRecipe.SERIALIZERS.register(bus)
        SampleRecipe.TYPES.register(bus)
        SampleRecipe.SERIALIZERS.register(bus)
        MachineRegistry.BLOCK_ENTITIES.register(bus)
        // Capability registration happens later in loading, when this event fires, and is
        // delegated to MachineRegistry.
        bus.addListener<RegisterCapabilitiesEvent> { MachineRegistry.capabilities(it) }
        MachineDeployment.checkCodes()
        BeaconNetwork.register()

        // The SERVER config is stored per world and synced to clients, while the CLIENT config
        // stays local. Only the former feeds turret settings.
        container.registerConfig(ModConfig.Type.SERVER, HelldiversConfig.SPEC)
        container.registerConfig(ModConfig.Type.CLIENT, ClientModelConfig.SPEC)
        // ModConfigEvent also covers its loading and reloading subtypes. The filter ignores other
        // mods and the client config, so only this mod's server config triggers
        // TurretConfigs.changed().
        bus.addListener<ModConfigEvent> {
            if (it.config.modId == "sbw_helldiver" && it.config.type == ModConfig.Type.SERVER) {
                TurretConfigs.changed()
            }
        }
    }
}
