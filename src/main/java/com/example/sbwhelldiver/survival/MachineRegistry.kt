/*
 * Block entity register for machines, and their capability registration. The mod has no machine
 * yet, so the register holds no entries and no capability is registered.
 */
package com.example.sbwhelldiver.survival

import net.minecraft.core.registries.Registries
import net.minecraft.world.level.block.entity.BlockEntityType
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent
import net.neoforged.neoforge.registries.DeferredRegister

object MachineRegistry {
    val BLOCK_ENTITIES: DeferredRegister<BlockEntityType<*>> = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "sbw_helldiver")

    /** Registers the capabilities of every machine block entity; there are none yet. */
    @Suppress("UNUSED_PARAMETER")
    fun capabilities(e: RegisterCapabilitiesEvent) {}
}
