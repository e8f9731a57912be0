/*
 * One mine from a mine dispenser; the four registered mine types share this class and are told
 * apart by their registry key. launch sets the mine flying from its socket; it falls under the same
 * gravity the dispenser aims with, stops where it lands and arms ARM_TICKS later. An armed mine
 * goes off when a living entity that is not on its owner's side comes onto it; shots, flames,
 * lasers and any other damage set it off at once, armed or not. Owner, dispenser and armed state
 * are saved.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.tools.CustomExplosion
import com.example.sbwhelldiver.effect.FlameDamage
import com.example.sbwhelldiver.init.ModEffects
import java.util.UUID
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.TamableAnimal
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

class AntiPersonnelMineEntity(type: EntityType<*>, level: Level) : Entity(type, level) {
    companion object {
        /**
         * Gravity per tick, 9.81 m/s² at 20 ticks a second, with no drag: the fall
         * MineDispenserEntity.release solves its launch speed for, so mines land on its rings.
         */
        const val GRAVITY = 0.024525
        const val ARM_TICKS = 20
        const val GAS_TICKS = 200
    }

    /** The registry key's path: anti_personnel_mine, incendiary_mine, gas_mine or anti_tank_mine. */
    private val kind: String get() = BuiltInRegistries.ENTITY_TYPE.getKey(type).path
    private var ownerUUID: UUID? = null
    private var dispenserUUID: UUID? = null
    private var armed = false
    private var groundTicks = 0
    private val owner: Entity? get() = ownerUUID?.let { (level() as? ServerLevel)?.getEntity(it) }

    fun launch(pos: Vec3, velocity: Vec3, ownerUUID: UUID?, dispenserUUID: UUID) {
        setPos(pos); deltaMovement = velocity
        this.ownerUUID = ownerUUID; this.dispenserUUID = dispenserUUID
    }

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {}

    override fun tick() {
        super.tick()
        // Gravity is added before the move, so the drop after t ticks is GRAVITY * t * (t + 1) / 2.
        deltaMovement = deltaMovement.add(0.0, -GRAVITY, 0.0)
        move(MoverType.SELF, deltaMovement)
        if (onGround()) deltaMovement = Vec3.ZERO
        if (level().isClientSide) return
        // Arming counts ground ticks only, so a mine still in the air never arms.
        if (!armed) { if (onGround() && ++groundTicks >= ARM_TICKS) armed = true; return }
        if (level().getEntitiesOfClass(LivingEntity::class.java, boundingBox.inflate(0.3, 0.5, 0.3), ::triggers).isNotEmpty()) detonate()
    }

    /**
     * Spectators, the owner, entities allied to the owner and tamed animals never trigger a mine.
     * Players are spared as sentries spare them, unless the owner is a player in a team and they
     * are outside it; a teamless owner counts every player as a friend, as target marks do.
     */
    private fun triggers(candidate: LivingEntity): Boolean {
        val owner = owner
        if (!candidate.isAlive || candidate.isSpectator || candidate.uuid == ownerUUID) return false
        if (owner != null && candidate.isAlliedTo(owner) || candidate is TamableAnimal && candidate.isTame) return false
        return candidate !is Player || owner is Player && owner.team != null && !owner.isAlliedTo(candidate)
    }

    /**
     * Removes the mine and applies its payload around it (server only, once). Anti-personnel and
     * anti-tank mines explode without breaking blocks, their damage falling off with distance (30
     * within 3 blocks, 100 within 4.5); a gas mine gasses living entities within 4 blocks for
     * GAS_TICKS; an incendiary mine burns those within 3 blocks and leaves ground fire.
     */
    fun detonate() {
        val level = level() as? ServerLevel ?: return
        if (isRemoved) return
        discard()
        val center = position().add(0.0, 0.1, 0.0)
        fun around(radius: Double) = level.getEntitiesOfClass(LivingEntity::class.java, AABB(center, center).inflate(radius)) {
            it.isAlive && !it.isSpectator && it.boundingBox.center.distanceToSqr(center) <= radius * radius
        }
        when (kind) {
            "gas_mine" -> {
                around(4.0).forEach { it.addEffect(MobEffectInstance(ModEffects.GAS, GAS_TICKS, 0, false, true, true)) }
                level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 0.5, center.z, 40, 1.5, 0.5, 1.5, 0.02)
            }
            "incendiary_mine" -> {
                around(3.0).forEach { FlameDamage.hit(it, this) }
                level.sendParticles(ParticleTypes.FLAME, center.x, center.y + 0.3, center.z, 40, 1.0, 0.4, 1.0, 0.06)
                GroundFireEntity.create(level, position(), this)
            }
            "anti_tank_mine" -> CustomExplosion.Builder(this).attacker(owner).position(center).radius(4.5f).damage(100f).keepBlock().explode()
            else -> CustomExplosion.Builder(this).attacker(owner).position(center).radius(3f).damage(30f).keepBlock().explode()
        }
    }

    /** Any hit sets the mine off. */
    override fun hurt(source: DamageSource, amount: Float): Boolean {
        if (level().isClientSide || isRemoved) return false
        detonate(); return true
    }

    override fun isPickable() = !isRemoved

    override fun addAdditionalSaveData(tag: CompoundTag) {
        ownerUUID?.let { tag.putUUID("Owner", it) }; dispenserUUID?.let { tag.putUUID("Dispenser", it) }
        tag.putBoolean("Armed", armed)
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        ownerUUID = if (tag.hasUUID("Owner")) tag.getUUID("Owner") else null
        dispenserUUID = if (tag.hasUUID("Dispenser")) tag.getUUID("Dispenser") else null
        armed = tag.getBoolean("Armed")
    }
}
