// Stand-in for net.minecraft.world.level.levelgen.Heightmap (Minecraft), not shipped: the heightmap kinds (the flat world has no leaves or fluids, so they agree).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, WORLD_SURFACE }
}
