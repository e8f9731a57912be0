/*
 * A patch of burning ground left by the flame sentry's jet and by a burst fuel tank. After its
 * delay it burns for its lifetime: living things standing in it are hit by FlameDamage at the
 * given chance each tick. create merges a request into a fire already burning on that spot, so a
 * jet held on one place keeps one fire alive instead of piling up new ones.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.effect.FlameDamage
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

class GroundFireEntity(type: EntityType<*>, level: Level) : Entity(type, level) {
    /** The entity whose fire this is; damage is credited through it. */
    private var source: Entity? = null
    private var delayTicks = 0
    private var lifetimeTicks = DEFAULT_LIFETIME
    private var burnChance = DEFAULT_BURN_CHANCE
    val radius: Float get() = entityData.get(DATA_RADIUS)

    override fun defineSynchedData(builder: SynchedEntityData.Builder) { builder.define(DATA_RADIUS, DEFAULT_RADIUS.toFloat()) }

    override fun tick() {
        super.tick()
        val level = level() as? ServerLevel ?: return
        if (delayTicks > 0) { delayTicks--; return }
        if (--lifetimeTicks <= 0) { discard(); return }
        val reach = radius.toDouble()
        val area = AABB(x - reach, y - 0.1, z - reach, x + reach, y + 1.0, z + reach)
        level.getEntitiesOfClass(LivingEntity::class.java, area) { it.isAlive && random.nextDouble() < burnChance }
            .forEach { FlameDamage.hit(it, source?.takeUnless(Entity::isRemoved) ?: this) }
        if (tickCount % 4 == 0) level.sendParticles(ParticleTypes.FLAME, x, y + 0.1, z, 2, reach * 0.5, 0.05, reach * 0.5, 0.01)
    }

    override fun addAdditionalSaveData(tag: CompoundTag) {
        tag.putFloat("Radius", radius); tag.putInt("Delay", delayTicks); tag.putInt("Lifetime", lifetimeTicks)
        tag.putDouble("BurnChance", burnChance)
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        entityData.set(DATA_RADIUS, tag.getFloat("Radius")); delayTicks = tag.getInt("Delay")
        lifetimeTicks = tag.getInt("Lifetime"); burnChance = tag.getDouble("BurnChance")
    }

    companion object {
        const val DEFAULT_RADIUS = 0.6
        const val DEFAULT_LIFETIME = 100
        const val DEFAULT_BURN_CHANCE = 0.25
        private val DATA_RADIUS: EntityDataAccessor<Float> =
            SynchedEntityData.defineId(GroundFireEntity::class.java, EntityDataSerializers.FLOAT)

        /**
         * Lights a fire at pos for owner. With merge, a fire whose patch already covers pos only
         * burns on for the full lifetime again; without it a new fire is always lit.
         */
        fun create(
            level: ServerLevel, pos: Vec3, owner: Entity, radius: Double = DEFAULT_RADIUS, merge: Boolean = true,
            delayTicks: Int = 0, burnChance: Double = DEFAULT_BURN_CHANCE, lifetimeTicks: Int = DEFAULT_LIFETIME,
        ): GroundFireEntity? {
            if (merge) {
                level.getEntitiesOfClass(GroundFireEntity::class.java, AABB(pos, pos).inflate(radius)) {
                    !it.isRemoved && it.position().distanceToSqr(pos) <= it.radius * it.radius
                }.firstOrNull()?.let { it.lifetimeTicks = maxOf(it.lifetimeTicks, lifetimeTicks); return it }
            }
            val fire = ModEntities.GROUND_FIRE.get().create(level) ?: return null
            fire.setPos(pos); fire.source = owner; fire.entityData.set(DATA_RADIUS, radius.toFloat())
            fire.delayTicks = delayTicks; fire.burnChance = burnChance; fire.lifetimeTicks = lifetimeTicks
            return fire.takeIf { level.addFreshEntity(it) }
        }
    }
}
