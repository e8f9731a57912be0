// Stand-in for net.minecraft.commands.arguments.coordinates.Coordinates (Minecraft), not shipped: a parsed position resolved against a source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);
}
