/*
 * Menu type register of the mod. No menu is opened by the mod's code, so it holds no entries.
 */
package com.example.sbwhelldiver.init

import net.minecraft.core.registries.Registries
import net.minecraft.world.inventory.MenuType
import net.neoforged.neoforge.registries.DeferredRegister

object ModMenus {
    val MENUS: DeferredRegister<MenuType<*>> = DeferredRegister.create(Registries.MENU, "sbw_helldiver")
}
