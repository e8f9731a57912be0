// Stand-in for net.minecraft.world.entity.projectile.SmallFireball (Minecraft), not shipped: a vanilla projectile kind.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) { super(type, level); }
}
