// Stand-in for net.minecraft.world.inventory.MenuType (Minecraft), not shipped: a container menu kind.
package net.minecraft.world.inventory;

public class MenuType<T> {}
