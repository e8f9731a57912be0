/*
 * Builds a three-panel collision wall for a Grenadier battlement. Each panel keeps its parent's id
 * and its own index in synched data, and rebuilds its box from the parent's position and yaw every
 * tick. bind has to be called after spawning to link the parent. Hits and interaction go to the
 * parent, and the server discards the panel once the parent is gone, wrecked or no longer ACTIVE.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Hitbox jedného panelu steny naviazaného na rodičovský Grenadier Battlement. */
class GrenadierWallPanelEntity(
    type: EntityType<*>,
    level: Level,
) : Entity(type, level) {
    companion object {
        const val COUNT = 3

        private val PARENT: EntityDataAccessor<Int> =
            SynchedEntityData.defineId(GrenadierWallPanelEntity::class.java, EntityDataSerializers.INT)
        private val INDEX: EntityDataAccessor<Int> =
            SynchedEntityData.defineId(GrenadierWallPanelEntity::class.java, EntityDataSerializers.INT)
    }

    /**
     * Looks the parent up by id on every access instead of holding a reference, so it yields null
     * whenever the id doesn't resolve to a GrenadierBattlementEntity in this level.
     */
    val battlement: GrenadierBattlementEntity? get() = level().getEntity(entityData.get(PARENT)) as? GrenadierBattlementEntity

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        builder.define(PARENT, -1); builder.define(INDEX, 0)
    }

    fun bind(parent: GrenadierBattlementEntity, index: Int) {
        // INDEX is written before syncBounds because syncBounds reads the index back from
        // entityData.
        entityData.set(PARENT, parent.id); entityData.set(INDEX, index); syncBounds(parent)
    }

    private fun syncBounds(parent: GrenadierBattlementEntity) {
        val index = entityData.get(INDEX)
        // Lokálny rozsah panelu pozdĺž steny podľa jeho indexu (ľavý, stredný, pravý).
        val minX = when (index) { 0 -> -3.2801875; 1 -> -0.63; else -> 0.63 }
        val maxX = when (index) { 0 -> -0.63; 1 -> 0.63; else -> 3.2801875 }
        // Index 1 spans -0.63 to 0.63, giving cx 0 and localHx 0.63. Index 0 gives cx of about
        // -1.955 and localHx of about 1.325.
        val cx = (minX + maxX) * 0.5
        val localHx = (maxX - minX) * 0.5
        val top = if (index == 1) 1.46 else 1.1
        val localHz = 0.035
        val bottom = -0.1262
        val radians = Math.toRadians(parent.yRot.toDouble())
        val cosine = cos(radians); val sine = sin(radians)
        // The local offset (cx, 0.063) is rotated by the parent's yaw to get the world-space
        // center.
        val centerX = parent.x + cx * cosine - 0.063 * sine
        val centerZ = parent.z + cx * sine + 0.063 * cosine
        // These are the half-extents of the box enclosing the rotated thin panel. At yaw 90 the
        // middle panel gets halfX 0.035 and halfZ 0.63, and at yaw 0 the values are reversed.
        val halfX = abs(cosine) * localHx + abs(sine) * localHz
        val halfZ = abs(sine) * localHx + abs(cosine) * localHz
        setPos(centerX, parent.y + bottom, centerZ)
        // Previous-position fields are set to the new position, so no movement is interpolated
        // from the old spot.
        xOld = x; yOld = y; zOld = z; xo = x; yo = y; zo = z
        setBoundingBox(AABB(
            x - halfX, parent.y + bottom, z - halfZ,
            x + halfX, parent.y + top, z + halfZ,
        ))
    }

    override fun tick() {
        super.tick()
        val parent = battlement
        if (parent == null) {
            // The server waits 40 ticks for a parent to resolve before discarding. Panels save
            // nothing, so this also clears panels whose parent never resolves.
            if (!level().isClientSide && tickCount > 40) discard()
            return
        }
        if (parent.isRemoved || parent.isWreck || parent.phase != AbstractHellpodEntity.Phase.ACTIVE) {
            if (!level().isClientSide) discard()
            return
        }
        syncBounds(parent)
    }

    override fun isPickable(): Boolean = battlement.let { parent ->
        parent != null && !parent.isWreck && parent.phase == AbstractHellpodEntity.Phase.ACTIVE
    }

    override fun canBeCollidedWith(): Boolean = isPickable()
    override fun isPushable(): Boolean = false
    /**
     * Excludes the parent, anything riding the parent and other panels, so the battlement's own
     * parts and passengers aren't blocked by the wall.
     */
    override fun canCollideWith(other: Entity): Boolean =
        canBeCollidedWith() && other !== battlement && other.vehicle !== battlement && other !is GrenadierWallPanelEntity

    override fun hurt(source: DamageSource, amount: Float): Boolean =
        battlement?.hurt(source, amount) ?: false

    override fun interact(player: Player, hand: InteractionHand): InteractionResult =
        battlement?.interact(player, hand) ?: InteractionResult.PASS

    override fun readAdditionalSaveData(tag: net.minecraft.nbt.CompoundTag) {
        // Panel neukladá žiadny vlastný stav.
    }

    override fun addAdditionalSaveData(tag: net.minecraft.nbt.CompoundTag) {
        // Panel neukladá žiadny vlastný stav.
    }
}
