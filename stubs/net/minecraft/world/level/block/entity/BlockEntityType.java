// Stand-in for net.minecraft.world.level.block.entity.BlockEntityType (Minecraft), not shipped: a block entity kind for its register.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {}
