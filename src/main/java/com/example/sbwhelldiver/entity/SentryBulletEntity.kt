/*
 * A round fired by an emplacement. It flies by its motion and loses its custom gravity of vertical
 * speed each tick; the first thing it meets along the way stops it: a pickable entity other than
 * its owner and the owner's mount is hurt by its damage, a block just ends it. Rounds that meet
 * nothing are removed after LIFETIME ticks.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.IBulletProperties
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

open class SentryBulletEntity(type: EntityType<out SentryBulletEntity>, level: Level) : Projectile(type, level), IBulletProperties {
    private var damageValue = 15f
    private var gravity = 0f

    override fun getDamage() = damageValue
    override fun getExplosionDamage() = 0f
    fun setDamage(damage: Float) { damageValue = damage }
    fun setCustomGravity(gravity: Float) { this.gravity = gravity }

    override fun tick() {
        super.tick()
        val from = position(); val to = from.add(deltaMovement)
        if (!level().isClientSide) {
            val block = level().clip(ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
            val end = if (block.type == HitResult.Type.MISS) to else block.location
            val shooter = owner
            val hit = level().getEntities(this, AABB(from, end).inflate(0.3)) { it.isPickable && it != shooter && it != shooter?.vehicle }
                .mapNotNull { entity -> entity.boundingBox.inflate(0.3).let { if (it.contains(from)) from else it.clip(from, end).orElse(null) }?.let { entity to it } }
                .minByOrNull { from.distanceToSqr(it.second) }
            if (hit != null) { onImpact(hit.second, hit.first); return }
            if (block.type != HitResult.Type.MISS) { onImpact(end, null); return }
            if (tickCount > LIFETIME) { discard(); return }
        }
        setPos(to)
        deltaMovement = deltaMovement.add(0.0, -gravity.toDouble(), 0.0)
    }

    /** Hurts the entity met, if any, with the owner as attacker, and ends the round. */
    protected open fun onImpact(at: Vec3, target: Entity?) {
        target?.hurt(level().damageSources().mobProjectile(this, owner as? LivingEntity), damageValue)
        discard()
    }

    companion object {
        const val LIFETIME = 100
    }
}
