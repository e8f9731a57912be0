/*
 * Adjusts hit results for gun bullets that implement TaczBulletAccess: structure hits get their
 * flag cleared, and the sphere of a nearby online shield generator is added as a target. single
 * and multiple rework results already computed for a segment from-to, and absorb decides whether a
 * generator hit takes the bullet's damage.
 */
package com.example.sbwhelldiver.compat;

import com.example.sbwhelldiver.entity.AbstractHellpodEntity;
import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity;
import com.example.sbwhelldiver.entity.GrenadierWallPanelEntity;
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity;
import com.example.sbwhelldiver.entity.ShieldInterception;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class TaczHits {
    private TaczHits() {}

    public static boolean isStructure(Entity entity) {
        return entity instanceof AbstractHellpodEntity
                || entity instanceof GrenadierWallPanelEntity
                || entity instanceof AntiPersonnelMineEntity;
    }

    /**
     * For structure hits the result is rebuilt with its boolean flag false; null and other
     * entities pass through unchanged.
     */
    private static EntityKineticBullet.EntityResult withoutHeadshot(EntityKineticBullet.EntityResult result) {
        return result != null && isStructure(result.getEntity())
                ? new EntityKineticBullet.EntityResult(result.getEntity(), result.getHitPos(), false)
                : result;
    }

    private static EntityKineticBullet.EntityResult shieldEntry(Projectile bullet, Vec3 from, Vec3 to) {
        // Shield checks run only on the server and for bullets still in the world; otherwise there
        // is no shield hit.
        if (!(bullet.level() instanceof ServerLevel)
                || bullet.isRemoved()) return null;
        EntityKineticBullet.EntityResult nearest = null;
        double fraction = Double.MAX_VALUE;
        for (ShieldGeneratorEntity shield : bullet.level().getEntitiesOfClass(
                ShieldGeneratorEntity.class, new AABB(from, to).inflate(17))) {
            if (!shield.getShieldOnline()) continue;
            // t is the fraction along from-to where the segment enters a sphere of radius 15; the
            // smallest t wins, and from (0,0,0) to (10,0,0) with t = 0.3 puts the hit at (3,0,0).
            Double t = ShieldInterception.INSTANCE.entry(from, to, shield.shieldCenter(1f), ShieldGeneratorEntity.RADIUS);
            if (t != null && t < fraction) {
                fraction = t;
                nearest = new EntityKineticBullet.EntityResult(shield, from.lerp(to, t), false);
            }
        }
        return nearest;
    }

    public static EntityKineticBullet.EntityResult single(Projectile bullet, Vec3 from, Vec3 to,
                                                         EntityKineticBullet.EntityResult original) {
        if (!(bullet instanceof TaczBulletAccess)) return original;
        EntityKineticBullet.EntityResult shield = shieldEntry(bullet, from, to);
        // The shield replaces the original hit only when it is strictly closer to from, compared
        // by squared distance.
        if (shield != null && (original == null
                || from.distanceToSqr(shield.getHitPos()) < from.distanceToSqr(original.getHitPos()))) {
            return shield;
        }
        return withoutHeadshot(original);
    }

    public static List<EntityKineticBullet.EntityResult> multiple(Projectile bullet, Vec3 from, Vec3 to,
            List<EntityKineticBullet.EntityResult> original) {
        if (!(bullet instanceof TaczBulletAccess)) return original;
        List<EntityKineticBullet.EntityResult> hits = new ArrayList<>();
        for (EntityKineticBullet.EntityResult result : original) {
            hits.add(withoutHeadshot(result));
        }
        EntityKineticBullet.EntityResult shield = shieldEntry(bullet, from, to);
        // The shield hit, if any, is appended after every original hit instead of being sorted in.
        if (shield != null) hits.add(shield);
        return hits;
    }

    public static boolean absorb(Projectile bullet, EntityHitResult hit) {
        if (!(hit.getEntity() instanceof ShieldGeneratorEntity shield)) return false;
        double radius = ShieldGeneratorEntity.RADIUS;
        // Only hits lying on the shield sphere's surface are absorbed
        if (Math.abs(hit.getLocation().distanceToSqr(shield.shieldCenter(1f)) - radius * radius) > 1.0e-4) return false;
        // When the generator refuses the damage, false is returned and the bullet is not moved.
        if (!shield.absorb(((TaczBulletAccess) bullet).helldivers$shieldDamage(hit.getLocation()), hit.getLocation())) return false;
        bullet.setPos(hit.getLocation());
        return true;
    }
}
