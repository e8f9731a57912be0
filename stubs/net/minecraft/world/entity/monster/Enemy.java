// Stand-in for net.minecraft.world.entity.monster.Enemy (Minecraft), not shipped: marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {}
