// Stand-in for net.minecraft.world.item.Item (Minecraft), not shipped: an item kind.
package net.minecraft.world.item;

public class Item {}
