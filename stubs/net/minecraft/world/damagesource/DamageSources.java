// Stand-in for net.minecraft.world.damagesource.DamageSources (Minecraft), not shipped: builds the vanilla damage sources the code asks for; their types are constants here, not registry entries.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public static final DamageType EXPLOSION = new DamageType("explosion", 0.1f);
    public static final DamageType PLAYER_EXPLOSION = new DamageType("explosion.player", 0.1f);
    public static final DamageType MOB_PROJECTILE = new DamageType("mob", 0.1f);
    public static final DamageType PLAYER_ATTACK = new DamageType("player", 0.1f);

    public DamageSource explosion(Entity source, Entity cause) {
        return new DamageSource(Holder.direct(cause instanceof Player ? PLAYER_EXPLOSION : EXPLOSION), source, cause);
    }

    public DamageSource playerAttack(Player player) { return new DamageSource(Holder.direct(PLAYER_ATTACK), player, player); }

    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) { return new DamageSource(Holder.direct(MOB_PROJECTILE), projectile, owner); }
}
