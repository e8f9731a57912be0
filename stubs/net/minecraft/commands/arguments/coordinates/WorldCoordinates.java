// Stand-in for net.minecraft.commands.arguments.coordinates.WorldCoordinates (Minecraft), not shipped: three world coordinates, each absolute or ~relative to the source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(x.get(at.x), y.get(at.y), z.get(at.z));
    }
}
