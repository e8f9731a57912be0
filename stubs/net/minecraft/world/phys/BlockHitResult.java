// Stand-in for net.minecraft.world.phys.BlockHitResult (Minecraft), not shipped: block ray trace result.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;

    /**
     * The inside flag is dropped here and there is no isInside(); Minecraft keeps the flag and
     * reports it through isInside().
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) { this(false, location, direction, blockPos); }
    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos blockPos) {
        super(location); this.miss = miss; this.direction = direction; this.blockPos = blockPos;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(true, location, direction, pos); }

    public Direction getDirection() { return direction; }
    public BlockPos getBlockPos() { return blockPos; }
    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
