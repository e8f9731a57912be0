// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft), not shipped: air or a full solid cube.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class BlockState {
    public static final BlockState AIR = new BlockState(false);
    public static final BlockState STONE = new BlockState(true);

    private final boolean solid;

    private BlockState(boolean solid) { this.solid = solid; }

    public boolean isAir() { return !solid; }
    /**
     * Level, pos and face are ignored here, so every non-air state is sturdy on every face;
     * Minecraft decides from the block's shape for that face.
     */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) { return solid; }
}
