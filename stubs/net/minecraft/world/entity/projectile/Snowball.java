// Stand-in for net.minecraft.world.entity.projectile.Snowball (Minecraft), not shipped: a vanilla projectile kind.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Snowball extends Projectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) { super(type, level); }
}
