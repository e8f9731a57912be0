/*
 * Runs a deployable dome shield on top of the hellpod entity. Its health, broken flag, break time
 * and recent-hit list live in synched entity data so clients can read them, while every change to
 * them happens on the server. While the pod is active the shield regenerates each tick, absorb
 * drains it when something strikes the dome, and breakShield latches it offline once health
 * reaches zero. Damage to the generator body goes through hurt, and destroy and remove turn a
 * killed generator into a wreck and later a spent pod instead of deleting it. Shield health,
 * broken flag and break time are saved; the hit list is not.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.client.ShieldGeneratorClient
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

class ShieldGeneratorEntity(type: EntityType<*>, level: Level) : AbstractHellpodEntity(type, level) {
    val shieldHealth get() = entityData.get(SHIELD_HEALTH)
    val shieldBroken get() = entityData.get(BROKEN)
    val brokenAt get() = entityData.get(BROKEN_AT)
    val shieldHits get() = entityData.get(HITS)
    /**
     * The dome counts as up only during the ACTIVE phase of an intact, unbroken generator with
     * health left; regen, absorb and interception all gate on this.
     */
    val shieldOnline: Boolean get() = phase == Phase.ACTIVE && !isWreck && !shieldBroken && shieldHealth > 0f
    val shieldAge get() = phaseAge

    /**
     * The shield center sits 1.25 blocks above the entity position, and the emitter point is 0.32
     * blocks above that.
     */
    fun shieldCenter(partial: Float = 1f): Vec3 =
        getPosition(partial).add(0.0, CENTER_HEIGHT, 0.0)

    fun emitter(partial: Float = 1f): Vec3 =
        getPosition(partial).add(0.0, CENTER_HEIGHT + 0.32, 0.0)

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        super.defineSynchedData(builder)
        builder.define(SHIELD_HEALTH, CAPACITY)
        builder.define(BROKEN, false)
        builder.define(BROKEN_AT, -1L)
        // HITS starts as an empty tag, so readers see no hits list and a serial of 0 until the
        // first absorb.
        builder.define(HITS, CompoundTag())
    }

    // The shield generator never carries passengers.
    override fun canAddPassenger(passenger: Entity): Boolean = false

    override fun tick() {
        super.tick()
        if (level().isClientSide) ShieldGeneratorClient.update(this)
    }

    override fun tickActive() {
        // Regen only runs while online, so a broken shield never recovers here.
        if (shieldOnline) {
            entityData.set(SHIELD_HEALTH, (shieldHealth + REGEN_PER_TICK).coerceAtMost(CAPACITY))
        }
    }

    override fun shouldRetract() = activeTicks >= LIFETIME_TICKS

    /**
     * Returns false with nothing changed on the client, while the shield is offline, or for NaN or
     * infinite amounts; otherwise it returns true, even for zero damage, so the caller treats the
     * hit as absorbed.
     */
    fun absorb(amount: Float, point: Vec3): Boolean {
        if (level().isClientSide || !shieldOnline || !amount.isFinite()) return false
        // Negative amounts count as zero and health floors at 0: 100 health minus 150 damage
        // leaves 0.
        entityData.set(SHIELD_HEALTH, (shieldHealth - amount.coerceAtLeast(0f)).coerceAtLeast(0f))
        // The stored tag is copied and replaced rather than edited in place, and the serial bumps
        // on every hit, so the new value always differs from the old one, even when two hits land
        // on the same point.
        val data = shieldHits.copy()
        val hits = data.getList("hits", 10)
        val hit = CompoundTag()
        // Hit points are kept relative to the shield center, not in world coordinates.
        val local = point.subtract(shieldCenter())
        hit.putDouble("x", local.x)
        hit.putDouble("y", local.y)
        hit.putDouble("z", local.z)
        hit.putLong("time", level().gameTime)
        hits.add(hit)
        // Only the latest 8 hits are kept: a ninth hit drops the oldest entry at index 0.
        while (hits.size > 8) hits.removeAt(0)
        data.put("hits", hits)
        data.putInt("serial", data.getInt("serial") + 1)
        entityData.set(HITS, data)
        // Breaking happens after the hit is recorded, so the hit that empties the shield still
        // appears in the list.
        if (shieldHealth <= 0f) breakShield()
        return true
    }

    private fun breakShield() {
        // A second call does nothing and keeps the first BROKEN_AT time.
        if (shieldBroken) return
        entityData.set(BROKEN, true)
        entityData.set(SHIELD_HEALTH, 0f)
        entityData.set(BROKEN_AT, level().gameTime)
    }

    override fun hurt(source: DamageSource, amount: Float): Boolean {
        // Damage is refused on the client, for removed or wrecked generators, in the DONE or SPENT
        // phases, for non-finite or non-positive amounts and for sources the entity is
        // invulnerable to.
        if (
            level().isClientSide || isRemoved || isWreck || phase in listOf(Phase.DONE, Phase.SPENT) ||
            !amount.isFinite() || amount <= 0f || isInvulnerableTo(source)
        ) return false
        // Explosions and player attacks bypass the base hurt handling and go straight to onHurt.
        val accepted = if (source.`is`(DamageTypeTags.IS_EXPLOSION)) {
            // Explosions record the attacker the same way a player hit does, then apply half
            // damage: a 20-point blast deals 10.
            lastDamageSource = source
            lastDamageStamp = level().gameTime
            source.entity?.let { lastAttackerUUID = it.stringUUID }
            onHurt(amount * 0.5f, source.entity, true)
            true
        } else if (source.entity is Player) {
            lastDamageSource = source
            lastDamageStamp = level().gameTime
            source.entity?.let { lastAttackerUUID = it.stringUUID }
            onHurt(damageModifier.compute(this, source, amount), source.entity, true)
            true
        } else {
            // Other sources use the base handling; the hit counts as accepted if super.hurt says
            // so or if health dropped anyway.
            val beforeHealth = health
            super.hurt(source, amount) || health < beforeHealth
        }
        // Any accepted hit that leaves health at or below 0 destroys the generator.
        if (accepted && health <= 0f) destroy()
        return accepted
    }

    override fun destroy() {
        // Returns early once the generator is destroyed, spent or done, so repeated kills run this
        // only once.
        if (phase in listOf(Phase.DESTROYED, Phase.SPENT, Phase.DONE)) return
        breakShield()
        isWreck = true
        // Health is set to 1 both before and after super.destroy, so the wreck keeps positive
        // health whatever the base call leaves behind.
        health = 1f
        super.destroy()
        health = 1f
        enterPhase(Phase.DESTROYED)
    }

    override fun onHurt(amount: Float, attacker: Entity?, send: Boolean) {
        // Unsent positive damage to an intact generator is ignored, and nothing reaches the base
        // handler once the pod is spent or done.
        if ((!send && amount > 0f && !isWreck) || phase in listOf(Phase.SPENT, Phase.DONE)) return
        super.onHurt(amount, attacker, send)
    }

    override fun remove(reason: Entity.RemovalReason) {
        // A discard of a destroyed wreck whose health has fallen to -maxHealth or below is
        // intercepted: the server revives it as a SPENT pod at full health, and neither side
        // removes the entity.
        if (reason == Entity.RemovalReason.DISCARDED && phase == Phase.DESTROYED && isWreck && health <= -maxHealth) {
            if (!level().isClientSide) {
                isWreck = false
                health = maxHealth
                enterPhase(Phase.SPENT)
            }
            return
        }
        super.remove(reason)
    }

    override fun addAdditionalSaveData(tag: CompoundTag) {
        super.addAdditionalSaveData(tag)
        tag.putFloat("ShieldHealth", shieldHealth)
        tag.putBoolean("ShieldBroken", shieldBroken)
        tag.putLong("ShieldBrokenAt", brokenAt)
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        super.readAdditionalSaveData(tag)
        // Missing shield health loads as a full 640; stored values are clamped to the range 0 to
        // 640.
        val shield = if (tag.contains("ShieldHealth")) tag.getFloat("ShieldHealth").coerceIn(0f, CAPACITY) else CAPACITY
        entityData.set(SHIELD_HEALTH, shield)
        // A shield with zero health always loads as broken, even if the flag was not saved.
        entityData.set(BROKEN, tag.getBoolean("ShieldBroken") || shield <= 0f)
        // A value of -1 marks that no break time is known.
        entityData.set(BROKEN_AT, if (tag.contains("ShieldBrokenAt")) tag.getLong("ShieldBrokenAt") else -1L)
    }

    companion object {
        // Dome radius in blocks, measured from the shield center.
        const val RADIUS = 15.0
        const val CENTER_HEIGHT = 1.25
        const val CAPACITY = 640f
        /**
         * This gives 3.2 per tick, so an empty shield would refill to 640 in 200 ticks.
         */
        const val REGEN_PER_TICK = CAPACITY / 200f
        /**
         * The pod asks to retract after 800 active ticks.
         */
        const val LIFETIME_TICKS = 800

        private val SHIELD_HEALTH: EntityDataAccessor<Float> =
            SynchedEntityData.defineId(ShieldGeneratorEntity::class.java, EntityDataSerializers.FLOAT)
        private val BROKEN: EntityDataAccessor<Boolean> =
            SynchedEntityData.defineId(ShieldGeneratorEntity::class.java, EntityDataSerializers.BOOLEAN)
        private val BROKEN_AT: EntityDataAccessor<Long> =
            SynchedEntityData.defineId(ShieldGeneratorEntity::class.java, EntityDataSerializers.LONG)
        private val HITS: EntityDataAccessor<CompoundTag> =
            SynchedEntityData.defineId(ShieldGeneratorEntity::class.java, EntityDataSerializers.COMPOUND_TAG)
    }
}
