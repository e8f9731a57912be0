/*
 * Block register of the mod. No block of the mod is used by its code yet, so it holds no entries.
 */
package com.example.sbwhelldiver.init

import net.neoforged.neoforge.registries.DeferredRegister

object ModBlocks {
    val BLOCKS: DeferredRegister.Blocks = DeferredRegister.createBlocks("sbw_helldiver")
}
