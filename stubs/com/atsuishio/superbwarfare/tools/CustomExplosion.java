// Stand-in for superbwarfare CustomExplosion (Superb Warfare), not shipped: a blast that hurts entities by distance and, unless kept, clears blocks.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CustomExplosion {
    public static class Builder {
        private final Entity source;
        private Entity attacker;
        private Vec3 position;
        private float radius = 1f;
        private float damage;
        private boolean keepBlock;

        public Builder(Entity source) {
            this.source = source;
            this.position = source.position();
        }

        public Builder attacker(Entity attacker) { this.attacker = attacker; return this; }
        public Builder position(Vec3 position) { this.position = position; return this; }
        public Builder radius(float radius) { this.radius = radius; return this; }
        public Builder damage(float damage) { this.damage = damage; return this; }
        public Builder keepBlock() { this.keepBlock = true; return this; }

        public void explode() {
            if (!(source.level() instanceof ServerLevel level)) return;
            if (damage > 0f) {
                LivingEntity cause = attacker instanceof LivingEntity living ? living : null;
                for (Entity e : level.getEntities(source, new AABB(position, position).inflate(radius), Entity::isAlive)) {
                    double falloff = 1.0 - e.getBoundingBox().getCenter().distanceTo(position) / radius;
                    if (falloff > 0) e.hurt(level.damageSources().explosion(source, cause), (float) (damage * falloff));
                }
            }
            if (!keepBlock) {
                int r = (int) Math.ceil(radius);
                BlockPos center = BlockPos.containing(position);
                for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
                    if (pos.distToCenterSqr(position) <= radius * radius) level.removeBlock(pos, false);
                }
            }
            level.sendParticles(ParticleTypes.EXPLOSION, position.x, position.y, position.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
