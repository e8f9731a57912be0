// Stand-in for net.minecraft.world.level.block.Block (Minecraft), not shipped: a block kind for the block register.
package net.minecraft.world.level.block;

public class Block {}
