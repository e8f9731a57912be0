/*
 * Item register of the mod. No item of the mod is used by its code yet, so it holds no entries.
 */
package com.example.sbwhelldiver.init

import net.neoforged.neoforge.registries.DeferredRegister

object ModItems {
    val ITEMS: DeferredRegister.Items = DeferredRegister.createItems("sbw_helldiver")
}
