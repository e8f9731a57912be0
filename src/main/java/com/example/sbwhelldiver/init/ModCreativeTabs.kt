/*
 * Creative tab register of the mod; with no items there is no tab to fill, so it holds no entries.
 */
package com.example.sbwhelldiver.init

import net.minecraft.core.registries.Registries
import net.minecraft.world.item.CreativeModeTab
import net.neoforged.neoforge.registries.DeferredRegister

object ModCreativeTabs {
    val TABS: DeferredRegister<CreativeModeTab> = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "sbw_helldiver")
}
