// Stand-in for net.minecraft.world.item.crafting.RecipeType (Minecraft), not shipped: a recipe kind.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {}
