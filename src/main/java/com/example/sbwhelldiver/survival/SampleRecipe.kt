/*
 * Recipe type and serializer registers for sample recipes. The mod defines no such recipe yet, so
 * both hold no entries.
 */
package com.example.sbwhelldiver.survival

import net.minecraft.core.registries.Registries
import net.minecraft.world.item.crafting.RecipeSerializer
import net.minecraft.world.item.crafting.RecipeType
import net.neoforged.neoforge.registries.DeferredRegister

object SampleRecipe {
    val TYPES: DeferredRegister<RecipeType<*>> = DeferredRegister.create(Registries.RECIPE_TYPE, "sbw_helldiver")
    val SERIALIZERS: DeferredRegister<RecipeSerializer<*>> = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "sbw_helldiver")
}
