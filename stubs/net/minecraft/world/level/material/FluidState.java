// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft), not shipped: the flat world holds no fluid.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}

    public boolean isEmpty() { return this == EMPTY; }
}
