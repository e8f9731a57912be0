// Stand-in for TACZ EntityKineticBullet (TACZ), not shipped: a gun round that flies along its motion, hits the entities on its way (the nearest, or all of them for a piercing round: onHitEntity) and stops when its pierce runs out or at a block.
package com.tacz.guns.entity;

import com.tacz.guns.util.TacHitResult;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class EntityKineticBullet extends Projectile {
    private float damage;
    private float explosionDamage;
    private boolean explosion;
    private int pierce = 1;

    public static class EntityResult {
        private final Entity entity;
        private final Vec3 hitPos;
        private final boolean headshot;

        public EntityResult(Entity entity, Vec3 hitPos, boolean headshot) {
            this.entity = entity;
            this.hitPos = hitPos;
            this.headshot = headshot;
        }

        public Entity getEntity() { return entity; }
        public Vec3 getHitPos() { return hitPos; }
        public boolean isHeadshot() { return headshot; }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public EntityKineticBullet(EntityType<?> type, Level level) {
        super((EntityType) type, level);
    }

    /** Sets what the round carries: impact damage, optional explosion damage, and how many entities it passes through. */
    public void configure(float damage, float explosionDamage, boolean explosion, int pierce) {
        this.damage = damage;
        this.explosionDamage = explosionDamage;
        this.explosion = explosion;
        this.pierce = Math.max(1, pierce);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public float getDamage(Vec3 hitVec) { return damage; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isRemoved()) return;
        Vec3 start = position();
        Vec3 end = start.add(getDeltaMovement());
        BlockHitResult block = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        List<EntityResult> hits = pierce > 1 ? findEntitiesOnPath(start, end) : Stream.ofNullable(findEntityOnPath(start, end)).toList();
        for (EntityResult hit : hits) {
            onHitEntity(new TacHitResult(hit), start, end);
            if (isRemoved()) return;
            if (--pierce < 1) { discard(); return; }
        }
        if (block.getType() != HitResult.Type.MISS) discard();
        else setPos(end.x, end.y, end.z);
    }

    /** The nearest entity on the path, for a round that does not pierce. */
    protected EntityResult findEntityOnPath(Vec3 startVec, Vec3 endVec) {
        List<EntityResult> hits = entitiesOnPath(startVec, endVec);
        return hits.isEmpty() ? null : hits.get(0);
    }

    /** Every entity on the path, nearest first, for a piercing round. */
    protected List<EntityResult> findEntitiesOnPath(Vec3 startVec, Vec3 endVec) { return entitiesOnPath(startVec, endVec); }

    private List<EntityResult> entitiesOnPath(Vec3 start, Vec3 end) {
        List<EntityResult> hits = new ArrayList<>();
        Entity owner = getOwner();
        for (Entity e : level().getEntities(this, new AABB(start, end).inflate(1.0), e -> e.isAlive() && e != owner)) {
            Optional<Vec3> at = e.getBoundingBox().inflate(0.3).clip(start, end);
            at.ifPresent(v -> hits.add(new EntityResult(e, v, false)));
        }
        hits.sort(Comparator.comparingDouble(r -> start.distanceToSqr(r.getHitPos())));
        return hits;
    }

    /** Damages the hit entity with the round's impact damage (plus its explosion damage when it explodes). */
    protected void onHitEntity(TacHitResult result, Vec3 startVec, Vec3 endVec) {
        Entity owner = getOwner();
        float amount = getDamage(result.getLocation()) + (explosion ? explosionDamage : 0f);
        result.getEntity().hurt(level().damageSources().mobProjectile(this, owner instanceof LivingEntity living ? living : null), amount);
    }
}
