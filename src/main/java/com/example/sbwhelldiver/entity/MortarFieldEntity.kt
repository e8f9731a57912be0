/*
 * A gas or smoke field standing where mortar shells came down: a cylinder of radius and height
 * that lasts its remaining ticks. A gas field marks the living things inside it with
 * ModEffects.GAS, which gas mortars read to pass over them. The client draws the field as a volume
 * (FieldVolumeRenderer) from the synched kind, radius, height and remaining ticks.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.init.ModEffects
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB

class MortarFieldEntity(type: EntityType<*>, level: Level) : Entity(type, level) {
    enum class Kind { GAS, SMOKE }

    val kind: Kind get() = Kind.entries[entityData.get(DATA_KIND).coerceIn(0, 1)]
    val radius: Double get() = entityData.get(DATA_RADIUS).toDouble()
    val fieldHeight: Int get() = entityData.get(DATA_HEIGHT)
    /** Boxed, as the renderer reads it through Number. */
    val remainingTicks: Number get() = entityData.get(DATA_REMAINING)

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        builder.define(DATA_KIND, 0); builder.define(DATA_RADIUS, 4f); builder.define(DATA_HEIGHT, 4); builder.define(DATA_REMAINING, 200)
    }

    override fun tick() {
        super.tick()
        if (level().isClientSide) return
        val left = remainingTicks.toInt() - 1
        if (left <= 0) { discard(); return }
        entityData.set(DATA_REMAINING, left)
        if (kind != Kind.GAS) return
        val area = AABB(x - radius, y, z - radius, x + radius, y + fieldHeight, z + radius)
        level().getEntitiesOfClass(LivingEntity::class.java, area) { it.isAlive && (it.x - x) * (it.x - x) + (it.z - z) * (it.z - z) <= radius * radius }
            .forEach { it.addEffect(MobEffectInstance(ModEffects.GAS, 40, 0, false, true, true)) }
    }

    override fun addAdditionalSaveData(tag: CompoundTag) {
        tag.putInt("Kind", kind.ordinal); tag.putDouble("Radius", radius); tag.putInt("Height", fieldHeight)
        tag.putInt("Remaining", remainingTicks.toInt())
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        entityData.set(DATA_KIND, tag.getInt("Kind")); entityData.set(DATA_RADIUS, tag.getDouble("Radius").toFloat())
        entityData.set(DATA_HEIGHT, tag.getInt("Height")); entityData.set(DATA_REMAINING, tag.getInt("Remaining"))
    }

    companion object {
        private val DATA_KIND: EntityDataAccessor<Int> = SynchedEntityData.defineId(MortarFieldEntity::class.java, EntityDataSerializers.INT)
        private val DATA_RADIUS: EntityDataAccessor<Float> = SynchedEntityData.defineId(MortarFieldEntity::class.java, EntityDataSerializers.FLOAT)
        private val DATA_HEIGHT: EntityDataAccessor<Int> = SynchedEntityData.defineId(MortarFieldEntity::class.java, EntityDataSerializers.INT)
        private val DATA_REMAINING: EntityDataAccessor<Int> = SynchedEntityData.defineId(MortarFieldEntity::class.java, EntityDataSerializers.INT)
    }
}
