// Stand-in for net.minecraft.world.entity.projectile.Fireball (Minecraft), not shipped: a vanilla projectile kind.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Fireball extends Projectile {
    public Fireball(EntityType<? extends Fireball> type, Level level) { super(type, level); }
}
