/*
 * Recipe serializer register for beacon crafting. The mod defines no such recipe yet, so it holds
 * no entries.
 */
package com.example.sbwhelldiver.survival

import net.minecraft.core.registries.Registries
import net.minecraft.world.item.crafting.RecipeSerializer
import net.neoforged.neoforge.registries.DeferredRegister

object BeaconCraftingRecipe {
    val SERIALIZERS: DeferredRegister<RecipeSerializer<*>> = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "sbw_helldiver")
}
