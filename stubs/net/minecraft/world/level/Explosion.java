// Stand-in for net.minecraft.world.level.Explosion (Minecraft), not shipped: a blast's description (the mod only builds one to ask entities whether they ignore it).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY }

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {}
}
