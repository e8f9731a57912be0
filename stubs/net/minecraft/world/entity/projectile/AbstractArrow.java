// Stand-in for net.minecraft.world.entity.projectile.AbstractArrow (Minecraft), not shipped: a vanilla projectile kind.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    private double baseDamage = 2.0;

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { baseDamage = damage; }
}
