// Stand-in for net.minecraft.world.item.crafting.RecipeSerializer (Minecraft), not shipped: reads a recipe kind from data.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {}
