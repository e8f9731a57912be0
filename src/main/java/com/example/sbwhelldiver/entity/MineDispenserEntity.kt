/*
 * Runs a hellpod that, once active, scatters mines from six panels in timed waves, each wave
 * launching one mine from every panel onto a ring around the pod. Two synced values hold the
 * state: the number of waves already launched, and the spread age, which stays -1 until activation
 * and is capped at 60. tickActive asks MinefieldClock how many waves are due and calls release for
 * each one not yet launched. release works out a launch velocity from socket tables that are read
 * once from bundled JSON. Damage never breaks the pod: reaching zero health marks every wave as
 * released and switches the pod to the spent phase.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.init.ModEntities
import com.google.gson.JsonParser
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3

class MineDispenserEntity(type: EntityType<*>, level: Level) : AbstractHellpodEntity(type, level) {
    val isAntiTank get() = BuiltInRegistries.ENTITY_TYPE.getKey(type).path == "anti_tank_minefield"
    /**
     * Anti-tank pods hold 3 mines per panel and the others hold 8, so mineCount is 18 or 48, the
     * same sizes the socket tables are checked against.
     */
    val minesPerPanel get() = if (isAntiTank) 3 else 8
    val mineCount get() = 6 * minesPerPanel
    val mountedSlots: List<Vec3> get() = if (isAntiTank) tankSlots else slots
    val mountedDirections: List<Vec3> get() = if (isAntiTank) tankLaunchDirections else launchDirections
    val releasedWaves get() = entityData.get(WAVES)
    val spreadAge get() = entityData.get(AGE)
    /**
     * A spread age of 0 or 60 counts as still, so only ages 1 through 59 spin.
     */
    val spinning: Boolean get() = phase == Phase.ACTIVE && spreadAge in 1..59

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        super.defineSynchedData(builder)
        builder.define(WAVES, 0); builder.define(AGE, -1)
    }

    override fun shouldRetract() = false
    /**
     * Only the unset age of -1 is reset, so an age restored from saved data is kept.
     */
    override fun onActivated() { if (spreadAge < 0) entityData.set(AGE, 0) }

    override fun tickActive() {
        // Subtracting 1 makes the first active tick age 0; the stored copy stops at 60, while the
        // clock keeps using the uncapped age.
        val age = (activeTicks - 1).coerceAtLeast(0)
        entityData.set(AGE, age.coerceAtMost(MinefieldClock.SPREAD_TICKS))
        // Release every wave that is due by now, one mine from each of the six panels per wave.
        val due = MinefieldClock.releasedWaves(age, minesPerPanel)
        // The loop catches up when more than one wave is due in one tick; with 8 mines per panel,
        // wave 2 launches sockets 2, 10, 18, 26, 34 and 42.
        while (releasedWaves < due) {
            val wave = releasedWaves
            repeat(6) { release(it * minesPerPanel + wave, age, wave) }
            entityData.set(WAVES, wave + 1)
        }
    }

    fun interpolatedSpin(partial: Float) = MinefieldClock.angleAt(spreadAge.toDouble() + partial).toFloat()

    // Launches the mine in the given socket toward its landing ring around the dispenser.
    private fun release(index: Int, age: Int, wave: Int) {
        // Angles follow the current spin angle minus the pod's yaw, so each mine leaves from where
        // its socket sits on the turned model.
        val rotation = Math.toRadians(MinefieldClock.angleAt(age.toDouble()) - yRot).toFloat()
        val local = mountedSlots[index].yRot(rotation)
        val axis = mountedDirections[index].yRot(rotation).normalize()
        val panel = index / minesPerPanel
        // Each panel gets a fixed heading, 60 degrees apart, starting at 120 degrees for panel 0;
        // panel 5 gets 420, which is the same as 60.
        val heading = Math.toRadians((panel + 2) * 360.0 / 6)
        // Anti-personnel waves alternate their bearing; every wave also shifts slightly by row, plus a little jitter.
        val bearing = if (isAntiTank) 0.0 else if (wave % 2 == 0) -15.0 else 15.0
        // Waves 0 and 1 shift by -4 degrees, waves 2 and 3 by +4, and so on; the jitter adds up to
        // 1.5 degrees either way.
        val row = if (wave / 2 % 2 == 0) -4.0 else 4.0
        val horizontal = Vec3(cos(heading), 0.0, sin(heading)).yRot(rotation + Math.toRadians(bearing + row + (random.nextDouble() - 0.5) * 3).toFloat())
        // Anti-tank rings grow by 5 blocks per wave, giving 7, 12 and 17 for waves 0 to 2, with up
        // to 0.2 of radial jitter either way.
        val radius = (if (isAntiTank) 7.0 + 5.0 * wave else MinefieldClock.landingRadius(wave)) + (random.nextDouble() - 0.5) * 0.4
        val target = horizontal.scale(radius)
        val travel = Vec3(target.x - local.x, 0.0, target.z - local.z)
        // Flight time of the drop from the socket's height above the ground at the dispenser's column.
        val ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, this.blockX, this.blockZ)
        val height = (y + local.y - ground).coerceAtLeast(0.1)
        val slope = axis.y / sqrt(axis.x * axis.x + axis.z * axis.z)
        // Solves 0.024525 * t * (t + 1) / 2 = height + travel * slope for the positive t, in
        // ticks, so the drop covers the socket's height plus the rise the slope adds over the
        // travel.
        val flight = (-1.0 + sqrt(1 + 8 * (height + travel.length() * slope) / AntiPersonnelMineEntity.GRAVITY)) / 2
        val velocity = travel.normalize().scale(travel.length() / flight)
        // Lift along the socket's slope, then clamp the launch speed.
        val arced = velocity.add(0.0, velocity.horizontalDistance() * slope, 0.0)
        // The speed is clamped after the lift, so the landing point matches the ring only when the
        // raw speed already lies between 0.25 and 0.625.
        val launchVelocity = arced.normalize().scale(arced.length().coerceIn(0.25, 0.625))
        // The mine type follows this dispenser's registry key.
        val mineType = when (BuiltInRegistries.ENTITY_TYPE.getKey(type).path) {
            "gas_minefield" -> ModEntities.GAS_MINE
            "incendiary_minefield" -> ModEntities.INCENDIARY_MINE
            "anti_tank_minefield" -> ModEntities.ANTI_TANK_MINE
            else -> ModEntities.ANTI_PERSONNEL_MINE
        }
        // If create returns null this mine is skipped, but tickActive still counts its wave as
        // released.
        val mine = mineType.get().create(level()) ?: return
        mine.launch(position().add(local), launchVelocity, ownerUUID, uuid)
        level().addFreshEntity(mine)
    }

    override fun hurt(source: DamageSource, amount: Float): Boolean {
        if (level().isClientSide || isRemoved || phase == Phase.SPENT || phase == Phase.DONE || !amount.isFinite() || amount <= 0f || this.isInvulnerableTo(source)) return false
        // Explosions do half damage and skip damageModifier; every other source goes through it.
        val computed = if (source.`is`(DamageTypeTags.IS_EXPLOSION)) amount * 0.5f else damageModifier.compute(this, source, amount)
        val before = health
        onHurt(computed, source.entity, true)
        if (health <= 0f) destroy()
        // Reports a hit only for positive damage that either lowered health or made the pod spent
        // through destroy.
        return computed > 0f && (health < before || phase == Phase.SPENT)
    }

    // Once spent or done the dispenser ignores damage; positive damage only counts when it is sent.
    override fun onHurt(amount: Float, attacker: net.minecraft.world.entity.Entity?, send: Boolean) {
        if (phase == Phase.SPENT || phase == Phase.DONE || !send && amount > 0f) return
        super.onHurt(amount, attacker, send)
    }

    override fun destroy() {
        if (level().isClientSide) return
        // Instead of breaking, the dispenser counts all waves as released and turns spent at full health.
        if (phase == Phase.SPENT || isRemoved) return
        // Setting the waves to minesPerPanel and the age to 60 marks every socket as launched and
        // stops the spin.
        entityData.set(WAVES, minesPerPanel); entityData.set(AGE, MinefieldClock.SPREAD_TICKS)
        isWreck = false; health = maxHealth; enterPhase(Phase.SPENT)
    }

    override fun addAdditionalSaveData(tag: CompoundTag) { super.addAdditionalSaveData(tag); tag.putInt("MineWaves", releasedWaves); tag.putInt("MineSpreadAge", spreadAge) }
    /**
     * Loaded waves are clamped to 0..minesPerPanel, and a tag without the age key restores -1, the
     * unactivated state.
     */
    override fun readAdditionalSaveData(tag: CompoundTag) { super.readAdditionalSaveData(tag); entityData.set(WAVES, tag.getInt("MineWaves").coerceIn(0, minesPerPanel)); entityData.set(AGE, if (tag.contains("MineSpreadAge")) tag.getInt("MineSpreadAge") else -1) }

    companion object {
        private val WAVES: EntityDataAccessor<Int> = SynchedEntityData.defineId(MineDispenserEntity::class.java, EntityDataSerializers.INT)
        private val AGE: EntityDataAccessor<Int> = SynchedEntityData.defineId(MineDispenserEntity::class.java, EntityDataSerializers.INT)
        // Reads one vector per socket from a bundled JSON table: "offset" = local position relative to the entity's origin; "launch_direction" = ejection vector in local space.
        private fun socketVectors(file: String, key: String, count: Int): List<Vec3> = requireNotNull(MineDispenserEntity::class.java.classLoader.getResourceAsStream(file)).bufferedReader().use {
            JsonParser.parseReader(it).asJsonArray.map { item -> val p = item.asJsonObject[key].asJsonArray; Vec3(p[0].asDouble, p[1].asDouble, p[2].asDouble) }
        }.also { require(it.size == count) }
        val tankSlots = socketVectors("assets/sbw_helldiver/helldivers/anti_tank_minefield_slots.json", "offset", 18)
        val tankLaunchDirections = socketVectors("assets/sbw_helldiver/helldivers/anti_tank_minefield_slots.json", "launch_direction", 18)
        val launchDirections = socketVectors("assets/sbw_helldiver/helldivers/minefield_slots.json", "launch_direction", 48)
        val slots = socketVectors("assets/sbw_helldiver/helldivers/minefield_slots.json", "offset", 48)
    }
}
