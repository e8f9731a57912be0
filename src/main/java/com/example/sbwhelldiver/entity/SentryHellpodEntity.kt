/*
 * Runs a deployed sentry turret that, depending on its profile, fires as a gatling, cannon, rocket
 * launcher, machine gun, mortar, flamethrower, laser or tesla coil. On the server, the overridden
 * tickActive hands each tick to one weapon routine. That routine picks a target, aims through
 * setTurretAimYaw/Pitch and driveAim, and spends rounds from the shared "Main" gun data. Whatever
 * the client draws (clip, reload, rotor angle, turret angles, laser heat, flame and tesla state,
 * arc points) is pushed into synched entity data. tickClient then eases its own turret toward the
 * server's angles. Saving and loading keep the burst, rotor, flame, laser and tesla clocks, and
 * re-clamp ammo against the current turret config.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.data.gun.GunProp
import com.atsuishio.superbwarfare.data.gun.ShootParameters
import com.atsuishio.superbwarfare.data.gun.value.ReloadState
import com.atsuishio.superbwarfare.tools.CustomExplosion
import com.atsuishio.superbwarfare.tools.forceHurt
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.config.TurretConfigs
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.marking.TargetMarks
import java.lang.Math.toDegrees
import java.lang.Math.toRadians
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import net.minecraft.core.Direction
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.DamageTypeTags
import net.minecraft.util.Mth
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.TamableAnimal
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Explosion
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import org.joml.Vector3d

/**
 * One class serves every sentry profile; the profile flags decide which tick routine runs and
 * which of the per-weapon fields below are used.
 */
class SentryHellpodEntity(type: EntityType<*>, level: Level) : AbstractHellpodEntity(type, level) {
    /**
     * Current enemy, chosen by updateTarget/acquireTarget and replaced by a marked target whenever
     * one resolves. It is cleared on destroy and on laser overload, and it is saved only for laser
     * profiles.
     */
    private var target: LivingEntity? = null
    /**
     * Destination held for the remaining shots of a mortar burst, so later shells reuse it instead
     * of solving the aim again; null when the next shot starts a new burst.
     */
    private var mortarBurstPoint: Vec3? = null
    /**
     * Scattered impact point for the next mortar shell. It is kept across ticks until that shell
     * fires or its arc fails, so scatter is rolled once per shot, not once per tick.
     */
    private var mortarShotPoint: Vec3? = null
    /**
     * Serial of the target mark last seen by tickMortar; when it changes, the held burst point,
     * shot point and target are dropped.
     */
    private var mortarMarkSerial: Long? = null
    /**
     * Set once a gatling shot actually uses a round. While it is true, tickActive skips the
     * alignment and sight checks so the barrel keeps firing; resetFireClock clears it.
     */
    private var gatlingEngaged = false
    /**
     * advance returns how many shots to fire this tick; used for guns that are neither gatling nor
     * cannon.
     */
    private val shotClock = ShotClock()
    /**
     * Paces cannon and mortar bursts; its remaining count and cooldown are saved and clamped again
     * on load.
     */
    private val burstClock = BurstClock()
    private val laserClock = LaserClock()
    private val teslaClock = TeslaClock()
    /**
     * Countdown to the next harmless tesla arc; set to 20..60 ticks after each one.
     */
    private var idleArcTicks = 20
    private val flameClock = FlameClock()
    val rotorClock = RotorClock()
    /**
     * Stops the rotor from being advanced twice in one tick: tick clears it, tickRotor sets it,
     * and tick only idles the rotor if tickActive did not step it.
     */
    private var rotorStepped = false
    /**
     * Client copies of the synched rotor angle for this tick and the previous one, used for
     * partial-tick interpolation.
     */
    private var visualRotorAngle = 0f
    private var previousRotorAngle = 0f
    /**
     * Phase the client saw last tick. It is null until the first client tick, which makes
     * tickClient snap the turret instead of easing it.
     */
    private var clientAimPhase: Phase? = null
    /**
     * True once onActivated has filled the magazine. It blocks a second initialisation and stops
     * applyTurretConfig from clamping ammo before any is loaded.
     */
    private var initializedAmmo = false
    /**
     * -1 forces applyTurretConfig on the first server tick; later, any change of
     * TurretConfigs.revision applies the config again.
     */
    private var appliedConfigRevision = -1
    /**
     * Spare rounds outside the magazine. Only rockets keep a nonzero reserve; every other profile
     * has it forced to 0 when the config is applied or the entity is loaded.
     */
    private var reserve = 0
    private var reloadTicksLeft = 0
    private var spinTicks = 0
    /**
     * Counts casing particles sent by ejectCasing; it is saved and can be read from outside.
     */
    var ejectedCasingCount = 0
        private set

    internal val selectedTarget: LivingEntity? get() = target

    /**
     * The synched ordinal is clamped to 0..2 before indexing the enum entries.
     */
    val teslaState: TeslaClock.State get() = TeslaClock.State.entries[entityData.get(DATA_TESLA_STATE).coerceIn(0, 2)]
    val teslaChargeAge get() = entityData.get(DATA_TESLA_AGE)
    val teslaArcData get() = entityData.get(DATA_TESLA_ARC)

    /**
     * Start point of the arc: the position interpolated by the partial tick and raised by the
     * profile's aimHeight.
     */
    fun teslaOrigin(partial: Float = 1f): Vec3 = getPosition(partial).add(0.0, profile.aimHeight, 0.0)

    /**
     * Copies the server tesla clock's state and age into synched data; called after every change
     * to teslaClock.
     */
    private fun syncTesla() {
        entityData.set(DATA_TESLA_STATE, teslaClock.state.ordinal)
        entityData.set(DATA_TESLA_AGE, teslaClock.age)
    }

    /**
     * Packs an arc polyline into one tag. Serial is the previous tag's value plus one, so each arc
     * differs from the last even if its points repeat. The tag then holds Attack, Count, the game
     * time and X/Y/Z per point. For example, the origin plus a two-entity chain gives Count 3 and
     * keys X0 to Z2.
     */
    private fun publishTeslaArc(points: List<Vec3>, damaging: Boolean) {
        val tag = CompoundTag().apply {
            putInt("Serial", teslaArcData.getInt("Serial") + 1)
            putBoolean("Attack", damaging)
            putInt("Count", points.size)
            putLong("Time", level().gameTime)
            points.forEachIndexed { index, point ->
                putDouble("X$index", point.x)
                putDouble("Y$index", point.y)
                putDouble("Z$index", point.z)
            }
        }
        entityData.set(DATA_TESLA_ARC, tag)
    }
    val laserHeat get() = entityData.get(DATA_LASER_HEAT)
    val laserState: LaserClock.State get() = LaserClock.State.entries[entityData.get(DATA_LASER_STATE).coerceIn(0, 3)]
    val beamLength get() = entityData.get(DATA_LASER_LENGTH)
    val laserBackoff get() = entityData.get(DATA_LASER_BACKOFF)
    /**
     * The small tolerance lets heat that ends just under the warning level after conversion to
     * Float still raise the alarm.
     */
    val laserAlarm: Boolean get() = laserHeat >= LaserClock.WARNING_HEAT - 0.0001

    /**
     * Pushes the server laser clock's heat and state ordinal to clients.
     */
    private fun syncLaser() {
        entityData.set(DATA_LASER_HEAT, laserClock.heat.toFloat())
        entityData.set(DATA_LASER_STATE, laserClock.state.ordinal)
    }
    val flameState: FlameClock.State
        get() = FlameClock.State.entries[entityData.get(DATA_FLAME_STATE).coerceIn(0, 3)]

    /**
     * Resets the flame clock and sets the synched flame state to ordinal 0.
     */
    private fun extinguishFlame() {
        flameClock.reset()
        entityData.set(DATA_FLAME_STATE, 0)
    }

    val rotorAngle get() = entityData.get(DATA_ROTOR_ANGLE)
    /**
     * Blends the previous and current client rotor angles by the partial tick.
     */
    fun interpolatedRotorAngle(partial: Float) = Mth.lerp(partial, previousRotorAngle, visualRotorAngle)

    /**
     * Called on every tick that does not fire, so shot progress and gatling engagement do not
     * carry into the next engagement.
     */
    private fun resetFireClock() {
        shotClock.reset()
        gatlingEngaged = false
    }

    /**
     * Total rounds per deployment: the turret config value when present, otherwise the profile's
     * totalAmmo.
     */
    private val configuredAmmo: Int
        get() = turretConfig?.ammunition?.get() ?: profile.totalAmmo

    /**
     * Needs both the global infinite-ammo switch and a positive configured ammo, so a turret
     * configured with 0 rounds stays empty even with the switch on.
     */
    private val unlimitedAmmo: Boolean
        get() = HelldiversConfig.infiniteTurretAmmo.get() && configuredAmmo > 0

    /**
     * With unlimited ammo, refills an empty magazine to min(magazine, configuredAmmo) before the
     * firing logic runs. Laser, tesla and rocket profiles are skipped (rockets refill by
     * reloading), and so is any reload in progress. A missing gun reads as 1 round, so nothing
     * happens.
     */
    private fun prepareUnlimitedAmmo() {
        if (!unlimitedAmmo || profile.isLaser || profile.isTesla || profile.isRocket || reloading) return
        val gun = getGunData("Main")
        if ((gun?.ammo?.get() ?: 1) >= 1) return
        modifyGunData("Main") {
            it.ammo.set(minOf(it.get(GunProp.MAGAZINE), configuredAmmo))
            entityData.set(DATA_CLIP, it.ammo.get())
        }
    }

    /**
     * Burst timings pass through the config's burstInterval mapping when a config exists; the two
     * functions differ only in which profile default they pass.
     */
    private fun burstInterval() = turretConfig?.burstInterval(profile.burstInterval) ?: profile.burstInterval
    private fun burstPause() = turretConfig?.burstInterval(profile.burstPause) ?: profile.burstPause

    /**
     * Applies the config to the gun. Once ammo is initialised and the weapon has a magazine, it
     * clamps loaded rounds to min(magazine, configuredAmmo) and clamps rocket reserve to what
     * configuredAmmo leaves. For example, configuredAmmo 10 with 4 loaded and reserve 9 leaves
     * reserve 6. It then caps health to a max that may have dropped and records the revision.
     */
    private fun applyTurretConfig() {
        val settings = turretConfig ?: return
        modifyGunData("Main") { gun ->
            settings.applyWeapon(gun)
            if (!initializedAmmo || profile.isLaser || profile.isTesla) return@modifyGunData
            gun.ammo.set(gun.ammo.get().coerceIn(0, minOf(gun.get(GunProp.MAGAZINE), configuredAmmo)))
            reserve = if (profile.isRocket) reserve.coerceIn(0, (configuredAmmo - gun.ammo.get()).coerceAtLeast(0)) else 0
            entityData.set(DATA_CLIP, gun.ammo.get())
        }
        if (health > maxHealth) health = maxHealth
        appliedConfigRevision = TurretConfigs.revision
    }

    val reloading get() = entityData.get(DATA_RELOADING)
    val spinning get() = entityData.get(DATA_SPINNING)
    val clipRemaining get() = entityData.get(DATA_CLIP)
    /**
     * The server works the age out from the remaining ticks; the client reads the synched copy
     * that tickActive writes on each reload tick.
     */
    val reloadAge get() = if (level().isClientSide) entityData.get(DATA_RELOAD_AGE) else profile.reloadTicks - reloadTicksLeft
    val reserveRemaining: Int get() = reserve

    /**
     * Every accessor in the companion needs a default of the matching type here, or
     * entityData.get/set on it throws.
     */
    override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        super.defineSynchedData(builder)
        builder.define(DATA_RELOADING, false); builder.define(DATA_RELOAD_START, 0L); builder.define(DATA_RELOAD_AGE, 0)
        builder.define(DATA_SPINNING, false); builder.define(DATA_CLIP, 0); builder.define(DATA_ROTOR_ANGLE, 0f)
        builder.define(DATA_SERVER_TURRET_YAW, 0f); builder.define(DATA_SERVER_TURRET_PITCH, 0f)
        builder.define(DATA_FLAME_STATE, 0)
        builder.define(DATA_LASER_STATE, 0); builder.define(DATA_LASER_HEAT, 0f); builder.define(DATA_LASER_LENGTH, 0f)
        builder.define(DATA_LASER_BACKOFF, 0f)
        builder.define(DATA_TESLA_STATE, 0); builder.define(DATA_TESLA_AGE, 0); builder.define(DATA_TESLA_ARC, CompoundTag())
    }

    override fun tick() {
        // The config is applied again before the parent tick, so this tick's firing already uses
        // the new values.
        if (!level().isClientSide && appliedConfigRevision != TurretConfigs.revision) applyTurretConfig()
        rotorStepped = false
        // Timing is logged only for a fully destroyed wreck (health at or below -maxHealth), and
        // only when the sbw_helldiver.clientSmokeTest JVM system property is true.
        val profileWreck = !level().isClientSide && phase == Phase.DESTROYED && health <= -maxHealth &&
            java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest")
        val startedNanos = if (profileWreck) System.nanoTime() else 0L
        super.tick()
        if (!level().isClientSide) {
            // Publishes the turret angles after the parent tick has moved them; tickClient eases
            // toward these.
            entityData.set(DATA_SERVER_TURRET_YAW, getTurretYRot())
            entityData.set(DATA_SERVER_TURRET_PITCH, getTurretXRot())
        }
        if (profileWreck) {
            LOGGER.info(
                "WRECK_SERVER_PROFILE: ms={}, phase={}",
                (System.nanoTime() - startedNanos) / 1_000_000.0,
                phase,
            )
        }
        // If no weapon routine stepped the rotor this tick, it is advanced with spin off.
        if (!level().isClientSide && profile.isGatling && !rotorStepped) tickRotor(false)
    }

    /**
     * Returns how many barrel slots the rotor passed this tick, which tickActive uses as the
     * gatling's shot count; non-gatling profiles get 0. It also syncs the spinning flag and the
     * angle.
     */
    private fun tickRotor(spin: Boolean): Int {
        if (!profile.isGatling) return 0
        rotorStepped = true
        entityData.set(DATA_SPINNING, spin)
        val slots = rotorClock.advance(spin, vehicleWeaponRpm("Main"))
        entityData.set(DATA_ROTOR_ANGLE, rotorClock.angle.toFloat()); return slots
    }

    /**
     * Rejects client calls, turrets already wrecked, spent or done, and damage that is non-finite
     * or not positive. Explosions and player hits skip the parent's handling: explosions are cut
     * by the configured resistance (default 0.5, so 20 damage becomes 10), and player hits go
     * through the damage modifier. Any other damage goes to super.hurt and counts as handled if it
     * returned true or lowered health.
     */
    override fun hurt(source: DamageSource, amount: Float): Boolean {
        if (level().isClientSide || isRemoved || isWreck || phase == Phase.DONE || phase == Phase.SPENT || !amount.isFinite() || amount <= 0f || isInvulnerableTo(source)) return false
        if (source.`is`(DamageTypeTags.IS_EXPLOSION) || source.entity is Player) {
            lastDamageSource = source; lastDamageStamp = level().gameTime; source.entity?.stringUUID?.let { lastAttackerUUID = it }
            val final = if (source.`is`(DamageTypeTags.IS_EXPLOSION)) amount * (1.0 - (turretConfig?.explosionResistance?.get() ?: 0.5)).toFloat()
            else getDamageModifier().compute(this, source, amount)
            onHurt(final, source.entity, true)
            // Reaching 0 health calls destroy, which turns most profiles into a wreck instead of
            // removing them.
            if (health <= 0f) destroy(); return true
        }
        val before = health; val handled = super.hurt(source, amount); if (handled || health < before) { if (health <= 0f) destroy(); return true }; return false
    }

    /**
     * Forwards to the parent only for explicit sends, non-positive or NaN amounts, or wrecks, and
     * never once the turret is spent or done; other positive hits are dropped here.
     */
    override fun onHurt(amount: Float, attacker: Entity?, send: Boolean) { if ((send || !(amount > 0f) || isWreck) && phase != Phase.SPENT && phase != Phase.DONE) super.onHurt(amount, attacker, send) }

    /**
     * Discarding a fully destroyed wreck is intercepted. On the server the entity becomes a SPENT
     * turret at full health and is not removed; every other removal goes through.
     */
    override fun remove(reason: Entity.RemovalReason) {
        if (reason == Entity.RemovalReason.DISCARDED && phase == Phase.DESTROYED && isWreck && health <= -maxHealth) {
            if (!level().isClientSide) { isWreck = false; health = maxHealth; enterPhase(Phase.SPENT) }; return
        }
        super.remove(reason)
    }

    /**
     * Does nothing if the turret is already destroyed, spent or done. Flame turrets skip the wreck
     * stage: they go straight to SPENT, burst their fuel and drop loot. Other profiles become a
     * wreck at 1 health, set both before and after super.destroy so the parent's handling cannot
     * leave the wreck at 0 or below. All weapon clocks are then stopped and synced before the
     * turret enters DESTROYED.
     */
    override fun destroy() {
        if (level().isClientSide || isRemoved || phase in listOf(Phase.DESTROYED, Phase.SPENT, Phase.DONE)) return
        if (profile.isFlame) {
            target = null; isWreck = false; health = maxHealth; enterPhase(Phase.SPENT)
            burstFuel(); generateWreckageLoot(); return
        }
        isWreck = true; health = 1f; super.destroy(); health = 1f
        target = null; laserClock.stop(); syncLaser(); teslaClock.reset(); syncTesla(); extinguishFlame(); enterPhase(Phase.DESTROYED)
    }

    /**
     * Each entity within 4 blocks takes up to 60 damage, scaled by its distance to the center
     * through SentryExplosion.damageAt. Invulnerability frames are zeroed only for that hit and
     * restored in finally, even if the hurt throws. The CustomExplosion with 0 damage and kept
     * blocks then adds the blast itself, followed by flames and a ground fire.
     */
    private fun burstFuel() {
        val level = level() as? ServerLevel ?: return
        val center = position().add(0.0, 0.1, 0.0)
        val source = level.damageSources().explosion(this, lastAttacker as? LivingEntity)
        // This Explosion is never set off; it only lets ignoreExplosion filter out entities that
        // are immune to explosions.
        val explosion = Explosion(level, this, center.x, center.y, center.z, 4f, false, Explosion.BlockInteraction.KEEP)
        level.getEntities(this, AABB(center, center).inflate(4.0)) { !it.isRemoved && !it.ignoreExplosion(explosion) }.forEach { entity ->
            val amount = SentryExplosion.damageAt(SentryExplosion.distanceToBody(center, entity.boundingBox), 60f, 0.4, 4.0)
            if (amount > 0f) {
                val previous = entity.invulnerableTime
                try { entity.invulnerableTime = 0; entity.forceHurt(source, amount) } finally { entity.invulnerableTime = previous }
            }
        }
        CustomExplosion.Builder(this).attacker(lastAttacker).position(center).radius(4f).damage(0f).keepBlock().explode()
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y + 0.3, center.z, 48, 0.8, 0.4, 0.8, 0.08)
        // Looks for a floor from half a block above to 4 blocks below; fire is placed only on a
        // block face pointing up.
        val ground = level.clip(ClipContext(position().add(0.0, 0.5, 0.0), position().add(0.0, -4.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
        if (ground.type == HitResult.Type.BLOCK && ground.direction == Direction.UP) {
            GroundFireEntity.create(level, ground.location, this, 3.0 + random.nextDouble(), false, 0, 0.4, 48)
        }
    }
    /**
     * Runs once per deployment, guarded by initializedAmmo, which is also saved. It applies the
     * config, resets the burst clock and puts the barrel at rest: yaw 0, and pitch -70 for
     * mortars. Tesla only gets a zero aim yaw and an empty clip. Other profiles aim along the
     * deployed barrel and load min(magazine, configuredAmmo), with the rest kept as reserve only
     * for rockets. For example, a rocket with magazine 6 and 20 configured loads 6 and keeps 14.
     */
    override fun onActivated() {
        if (initializedAmmo) return
        // The config is applied while initializedAmmo is still false, so it does not clamp the
        // magazine before it is loaded below.
        applyTurretConfig()
        initializedAmmo = true; burstClock.reset(); turretYRot = 0f; turretYRotO = turretYRot
        turretXRot = if (profile.isMortar) -70f else 0f
        // Aim pitch has the opposite sign of turretXRot, so the resting mortar pitch of -70
        // becomes an aim pitch of 70.
        turretXRotO = turretXRot; turretAimPitch = -turretXRot
        if (profile.isTesla) { turretAimYaw = 0f; entityData.set(DATA_CLIP, 0); return }
        val deployedDirection = getShootVec("Main", 1f)
        turretAimYaw = toDegrees(atan2(deployedDirection.x, deployedDirection.z)).toFloat()
        if (profile.isLaser || profile.isTesla) { entityData.set(DATA_CLIP, 0); return }
        modifyGunData("Main") {
            val capacity = it.get(GunProp.MAGAZINE).coerceIn(0, configuredAmmo)
            it.ammo.set(capacity); reserve = if (profile.isRocket) (configuredAmmo - capacity).coerceAtLeast(0) else 0
            // Clears leftover gun-data counters, reload state and shot timer, so only the magazine
            // count set above is in play.
            it.virtualAmmo.set(0); it.backupAmmoCount.set(0); it.reload.setState(ReloadState.NOT_RELOADING)
            it.reload.setTime(0); it.shootTimer.set(0); entityData.set(DATA_CLIP, capacity)
        }
    }

    /**
     * Wrecks do nothing. Tesla, laser, mortar and flame profiles return into their own routines.
     * The remaining guns share the rest: reload countdown, handling of an empty gun, target
     * choice, aiming, checks, then a shot count for this tick. Routines that need a ServerLevel
     * return early when the level is not one.
     */
    override fun tickActive() {
        if (isWreck) return
        prepareUnlimitedAmmo()
        if (profile.isTesla) { tickTesla(); return }
        if (profile.isLaser) { tickLaser(); return }
        if (profile.isMortar) { tickMortar(); return }
        if (profile.isFlame) { tickFlame(); return }
        // Each reload tick counts down and syncs the age, and the reload finishes at 0. Firing
        // state is reset so no shots build up during the reload.
        if (reloading) { tickRotor(false); resetFireClock(); reloadTicksLeft--; entityData.set(DATA_RELOAD_AGE, reloadAge); if (reloadTicksLeft <= 0) finishReload(); return }
        val gun = getGunData("Main") ?: return
        if (gun.ammo.get() <= 0) {
            tickRotor(false); resetFireClock(); entityData.set(DATA_SPINNING, false); spinTicks = 0
            // Only rockets reload, and only with reserve left or unlimited ammo; other empty guns
            // just stay idle.
            if (profile.isRocket && (reserve > 0 || unlimitedAmmo)) startReload(); return
        }
        // The target is rescanned every 10 active ticks even while it is still valid, so a nearer
        // enemy can take over.
        updateTarget(activeTicks % 10 == 0)
        val enemy = target ?: run { tickRotor(false); resetFireClock(); spinTicks = 0; entityData.set(DATA_SPINNING, false); return }
        aimAt(enemy)
        val firePos = getShootPos("Main", 1f)
        val direction = getShootVec("Main", 1f).normalize()
        val muzzle = firingOrigin(enemy, firePos, direction)
        // Rockets need the barrel within 4 degrees of the target's center. Other guns use
        // SentryAim against the target's box, measured from the firing origin.
        val aligned = if (profile.isRocket) {
            val vector = firePos.vectorTo(enemy.boundingBox.center); vector.lengthSqr() > 0.001 && direction.dot(vector.normalize()) >= cos(toRadians(4.0))
        } else SentryAim.aligned(muzzle, direction, enemy.boundingBox)
        // Once a gatling has started firing, it keeps firing through misalignment or blocked sight
        // until a tick with no target, no ammo or a reload resets it.
        val sustainedGatling = profile.isGatling && gatlingEngaged
        if (!sustainedGatling) {
            if (!aligned) { tickRotor(false); resetFireClock(); return }
            if (!clearSight(muzzle, enemy.boundingBox.center)) { tickRotor(false); resetFireClock(); return }
        }
        val server = level() as? ServerLevel ?: return
        // Shot count for this tick: rotor slots passed for a gatling, the burst clock for a
        // cannon, the RPM clock for other guns. Each shot below reads the gun again and may do
        // nothing.
        val shots = if (profile.isGatling) tickRotor(true) else if (profile.isCannon) burstClock.advance(profile.burstSize, burstInterval(), burstPause(), level().gameTime) else shotClock.advance(vehicleWeaponRpm("Main"))
        repeat(shots) {
            var fired = false
            modifyGunData("Main") {
                // Pacing comes from the clocks above, so the gun's shot timer is cleared before
                // each shot. Gatling shots pass no target UUID or point; other guns pass the
                // enemy.
                it.shootTimer.set(0)
                if (it.ammo.get() <= 0 || !it.canShoot(ammoSupplier)) return@modifyGunData
                val before = it.ammo.get()
                // Logs muzzle state for shot serials 0, 10 and 100, only while the clientSmokeTest
                // system property is set.
                if (java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest") && shotSerial in listOf(0, 10, 100)) {
                    LOGGER.info(
                        "SERVER_MUZZLE_STATE {}: entity={} muzzle={} barrelPitch={} aimPitch={} bodyPitch={} roll={}",
                        profile.id, position(), getShootPos("Main", 1f), turretXRot, turretAimPitch, xRot, roll,
                    )
                }
                it.shoot(
                    ShootParameters(
                        ammoSupplier,
                        this,
                        server,
                        firingOrigin(enemy, getShootPos("Main", 1f), getShootVec("Main", 1f)),
                        getShootVec("Main", 1f),
                        it,
                        it.get(GunProp.SPREAD).toDouble(),
                        false,
                        if (profile.isGatling) null else enemy.uuid,
                        if (profile.isGatling) null else enemy.boundingBox.center,
                    ),
                )
                // A shot counts as fired only if it used a round. With unlimited ammo, non-rocket
                // guns get that round back at once.
                fired = it.ammo.get() < before
                if (fired && unlimitedAmmo && !profile.isRocket) it.ammo.set(before)
                entityData.set(DATA_CLIP, it.ammo.get())
            }
            // Only shots that fired engage the gatling, mark firing and eject a casing.
            if (fired) { if (profile.isGatling) gatlingEngaged = true; markFired(); ejectCasing(server) }
        }
    }

    /**
     * The tesla never aims; the turret stays at yaw and pitch 0. Each tick it picks the nearest
     * valid target and advances the charge clock. When it fires, it publishes a damaging arc from
     * teslaOrigin through each chained entity's center and discharges the chain. Otherwise, while
     * not charging, a harmless random arc is published every 20..60 ticks, reaching 2.5..6 blocks
     * out and 2..5 blocks down.
     */
    private fun tickTesla() {
        if (level().isClientSide) return
        turretYRot = 0f; turretYRotO = 0f; turretXRot = 0f; turretXRotO = 0f
        turretAimYaw = 0f; turretAimPitch = 0f
        val enemy = acquireTarget()
        target = enemy
        val fire = teslaClock.advance(enemy != null)
        syncTesla()
        if (fire && enemy != null) {
            val chain = TeslaArc.chain(this, enemy)
            publishTeslaArc(listOf(teslaOrigin()) + chain.map { it.boundingBox.center }, true)
            TeslaArc.discharge(this, chain)
            markFired()
        } else if (!fire && teslaClock.state != TeslaClock.State.CHARGING && --idleArcTicks <= 0) {
            idleArcTicks = 20 + random.nextInt(41)
            val origin = teslaOrigin()
            val angle = random.nextDouble() * Math.PI * 2
            val range = 2.5 + random.nextDouble() * 3.5
            publishTeslaArc(listOf(origin, origin.add(cos(angle) * range, -2.0 - random.nextDouble() * 3.0, sin(angle) * range)), false)
        }
    }

    /**
     * Aim freezes while the laser is overloaded. Firing needs alignment and clear sight, and
     * cooling depends on being in the Nether and on the biome's temperature. When the clock
     * reports destroyNow, the turret plays an explosion and becomes SPENT rather than a wreck. On
     * each firing tick the beam is traced and its length and backoff are synced.
     */
    private fun tickLaser() {
        val level = level() as? ServerLevel ?: return
        updateTarget(); val enemy = target
        if (enemy != null && laserClock.state != LaserClock.State.OVERLOADED) aimAt(enemy)
        val firePos = getShootPos("Main", 1f); val direction = getShootVec("Main", 1f).normalize()
        val origin = enemy?.let { firingOrigin(it, firePos, direction) } ?: firePos
        val aligned = enemy != null && SentryAim.aligned(origin, direction, enemy.boundingBox) && clearSight(origin, enemy.boundingBox.center)
        val biome = level.getBiome(blockPosition()).value()
        val cooling = LaserClock.coolingRate(level.dimension() == Level.NETHER, biome.baseTemperature)
        val fire = laserClock.advance(enemy != null, aligned, cooling); syncLaser()
        if (laserClock.destroyNow) {
            target = null
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, x, y + profile.aimHeight, z, 1, 0.0, 0.0, 0.0, 0.0)
            level.playSound(null, x, y + profile.aimHeight, z, SoundEvents.GENERIC_EXPLODE, SoundSource.NEUTRAL, 2f, 1f)
            isWreck = false; health = maxHealth; enterPhase(Phase.SPENT); return
        }
        // A tick without firing sets the synched beam length to 0, so no length from an earlier
        // tick is left behind.
        if (!fire) { entityData.set(DATA_LASER_LENGTH, 0f); return }
        val result = LaserBeam.trace(this, origin, direction)
        // Backoff is the gap between the barrel tip and the shifted firing origin.
        entityData.set(DATA_LASER_BACKOFF, firePos.distanceTo(origin).toFloat())
        entityData.set(DATA_LASER_LENGTH, origin.distanceTo(result.end).toFloat())
        LaserBeam.fire(this, result, laserClock.damagePulse); markFired()
    }

    /**
     * Aims at the enemy's ankle when that is visible, otherwise at its center. Fuel given to the
     * clock is at least 2 with unlimited ammo, so it never runs dry. Each firing tick costs 2
     * rounds, floored at 0, and sprays a jet from the muzzle.
     */
    private fun tickFlame() {
        val level = level() as? ServerLevel ?: return
        val gun = getGunData("Main") ?: return
        updateTarget(activeTicks % 10 == 0)
        val enemy = target
        val drivePoint = enemy?.let(::flameAimPoint)
        if (drivePoint != null) aimAt(drivePoint)
        val firePos = getShootPos("Main", 1f)
        val direction = getShootVec("Main", 1f).normalize()
        val muzzle = enemy?.let { firingOrigin(it, firePos, direction) } ?: firePos
        // Alignment is checked against the enemy's box, while sight is checked to the point
        // actually aimed at.
        val aligned = enemy != null && drivePoint != null &&
            SentryAim.aligned(muzzle, direction, enemy.boundingBox) && clearSight(muzzle, drivePoint)
        val fuel = if (unlimitedAmmo) maxOf(gun.ammo.get(), FlameClock.FUEL_PER_TICK) else gun.ammo.get()
        val fire = flameClock.advance(level.gameTime, enemy != null, aligned, fuel)
        entityData.set(DATA_FLAME_STATE, flameClock.state.ordinal)
        if (!fire) return
        modifyGunData("Main") {
            if (!unlimitedAmmo) it.ammo.set((it.ammo.get() - FlameClock.FUEL_PER_TICK).coerceAtLeast(0))
            entityData.set(DATA_CLIP, it.ammo.get())
        }
        FlameJet.spray(level, this, muzzle, direction)
        markFired()
    }

    /**
     * A target mark, when present, takes over the target, and a new mark serial throws away any
     * held burst. Between shots of a burst, nothing happens until the cooldown ends. Without a
     * mark, the target is refreshed only when a burst starts. Only the first shot of a burst
     * solves the aim and turns the barrel. Every shot rolls its own scattered impact point, checks
     * its arc is clear, and fires once the burst clock allows.
     */
    private fun tickMortar() {
        val level = level() as? ServerLevel ?: return
        val gun = getGunData("Main") ?: return
        if (gun.ammo.get() <= 0) return
        val command = TargetMarks.preferred(this)
        if (command?.serial != mortarMarkSerial) {
            mortarMarkSerial = command?.serial
            mortarBurstPoint = null
            mortarShotPoint = null
            target = null
        }
        if (command?.target != null) target = TargetMarks.resolve(level, command) as? LivingEntity
        // Mid-burst cooldown: wait without aiming again or changing target.
        if (burstClock.remaining > 0 && burstClock.cooldownTicks(level.gameTime) > 0.0) return
        if (command == null && (burstClock.remaining == 0 || mortarBurstPoint == null)) {
            val previous = target
            updateTarget(activeTicks % 10 == 0)
            // A new target invalidates both held points.
            if (target != previous) { mortarBurstPoint = null; mortarShotPoint = null }
            if (target == null) { mortarBurstPoint = null; mortarShotPoint = null; return }
        }
        // Priority order: held burst point, then the mark's point, then the target's center; with
        // none of them, the tick ends.
        val destination = mortarBurstPoint ?: command?.let { TargetMarks.point(level, it) } ?: (target?.boundingBox?.center ?: return)

        if (burstClock.remaining == 0 || mortarBurstPoint == null) {
            val shotAxis = position().add(0.0, profile.aimHeight, 0.0)
            var solution: MortarBallistics.Solution? = null
            var muzzle = shotAxis
            // Re-solve from the barrel tip the previous solution would put it at.
            repeat(5) {
                // Five rounds of solving, each from the barrel tip the last round predicted; any
                // step without a solution abandons this tick.
                solution = MortarBallistics.solve(muzzle, destination) ?: return
                val pitch = asin(solution!!.velocity.normalize().y)
                val yaw = atan2(solution!!.velocity.x, solution!!.velocity.z)
                val local = profile.muzzleOffsets.first()
                // Rotates the first muzzle offset (y up, z forward) by the solved pitch and then
                // by yaw. For example, offset y 0, z 1 at 60° pitch puts the tip 0.5 out
                // horizontally and about 0.87 up.
                val barrelOffset = local.z * cos(pitch) - local.y * sin(pitch)
                muzzle = shotAxis.add(sin(yaw) * barrelOffset, local.y * cos(pitch) + local.z * sin(pitch), cos(yaw) * barrelOffset)
            }
            val trajectory = solution ?: return
            val aim = trajectory.velocity.normalize()
            val pitch = toDegrees(asin(aim.y))
            // Arcs flatter than 35° or steeper than 89° are not used; the tick ends without
            // firing.
            if (pitch !in 35.0..89.0) return
            turretAimYaw = toDegrees(atan2(aim.x, aim.z)).toFloat(); turretAimPitch = pitch.toFloat(); driveAim()
            // Fires only once the barrel is within 0.12° of the solved direction, which means a
            // dot product of at least about 0.9999978.
            if (getShootVec("Main", 1f).normalize().dot(aim) < cos(toRadians(0.12))) return
        }
        val muzzle = getShootPos("Main", 1f)
        // The scattered impact point for this shell.
        val shotPoint = mortarShotPoint ?: chooseMortarShotPoint(level, destination).also { mortarShotPoint = it }
        // If the arc has no solution or is blocked, the shot point is dropped so a new scatter is
        // rolled next tick.
        val trajectory = MortarBallistics.solve(muzzle, shotPoint) ?: run { mortarShotPoint = null; return }
        if (!MortarBallistics.clearPath(level, this, muzzle, trajectory.velocity, trajectory.flightTicks)) {
            mortarShotPoint = null; return
        }
        val shots = burstClock.advance(profile.burstSize, burstInterval(), burstPause(), level.gameTime)
        if (shots == 0) return
        var fired = false
        modifyGunData("Main") {
            it.shootTimer.set(0)
            if (it.ammo.get() <= 0 || !it.canShoot(ammoSupplier)) return@modifyGunData
            val before = it.ammo.get()
            it.shoot(
                ShootParameters(
                    ammoSupplier,
                    this,
                    level,
                    muzzle,
                    trajectory.velocity.normalize(),
                    it,
                    0.0,
                    false,
                    null,
                    null,
                ),
            )
            fired = it.ammo.get() < before
            // Unlimited ammo gives the mortar its round back as well.
            if (fired && unlimitedAmmo) it.ammo.set(before)
            entityData.set(DATA_CLIP, it.ammo.get())
        }
        if (fired) {
            // The destination is held only while shots remain in this burst, and each fired shell
            // forces a new scatter point.
            mortarBurstPoint = if (burstClock.remaining > 0) destination else null
            mortarShotPoint = null
            markFired()
            level.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z, 5, 0.1, 0.1, 0.1, 0.04)
            level.sendParticles(ParticleTypes.FLASH, muzzle.x, muzzle.y, muzzle.z, 1, 0.0, 0.0, 0.0, 0.0)
        }
    }

    /**
     * Scatters around the destination within the configured radius, then snaps the point to the
     * ground. It reads the OCEAN_FLOOR heightmap for that column and casts 2 blocks down from one
     * block above it. A hit lands 0.01 above the surface; a miss uses the heightmap height.
     */
    private fun chooseMortarShotPoint(level: ServerLevel, destination: Vec3): Vec3 {
        val point = MortarBallistics.scatterPoint(
            destination,
            random.nextDouble(),
            random.nextDouble(),
            turretConfig?.scatterRadius?.get() ?: profile.mortarScatterRadius,
        )
        val floorY = level.getHeight(
            Heightmap.Types.OCEAN_FLOOR,
            floor(point.x).toInt(),
            floor(point.z).toInt(),
        )
        // If the column reports the minimum build height or lower, the unsnapped point is kept.
        if (floorY <= level.minBuildHeight) return point

        val start = Vec3(point.x, floorY + 1.0, point.z)
        val hit = level.clip(
            ClipContext(
                start,
                start.add(0.0, -2.0, 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this,
            ),
        )
        return if (hit.type == HitResult.Type.BLOCK) hit.location.add(0.0, 0.01, 0.0) else Vec3(point.x, floorY.toDouble(), point.z)
    }

    /**
     * Moves the shell offset from barrel space to world space through the barrel transform; null
     * for profiles without a shell offset.
     */
    fun shellExitPosition(partial: Float = 1f): Vec3? = profile.shellOffset?.let {
        val shell = Vector3d(it.x, it.y, it.z)
        getBarrelTransform(partial).transformPosition(shell)
        Vec3(shell.x, shell.y, shell.z)
    }

    /**
     * Casing speed is 0.28 for cannons and 0.12 for others, plus up to 0.06 at random, along the
     * barrel-transformed shell direction; non-cannon casings also get 0.09 upward. A count of 0
     * makes sendParticles treat the offsets as a velocity, so each call spawns one moving casing.
     */
    private fun ejectCasing(server: ServerLevel) { val pos = shellExitPosition() ?: return; val local = profile.shellDirection ?: return; val dir = Vector3d(local.x, local.y, local.z); getBarrelTransform(1f).transformDirection(dir); val speed = (if (profile.isCannon) 0.28 else 0.12) + random.nextDouble() * 0.06; val velocity = Vec3(dir.x * speed, dir.y * speed + if (profile.isCannon) 0.0 else 0.09, dir.z * speed); val type = if (profile.isCannon) ModParticles.CANNON_CASING.get() else if (profile.isGatling) ModParticles.GATLING_CASING.get() else ModParticles.MACHINE_GUN_CASING.get(); server.sendParticles(type, pos.x, pos.y, pos.z, 0, velocity.x, velocity.y, velocity.z, 1.0); ejectedCasingCount++ }
    /**
     * Seek range falls back from the config to the computed seek info, then to 48 blocks.
     */
    private fun seekRange(): Double = turretConfig?.range?.get() ?: data().compute().seekInfo?.maxSeekRange ?: 48.0
    /**
     * Capped at seekRange so the min..max check below never becomes an empty range.
     */
    private fun minRange(): Double = (turretConfig?.minimumRange?.get() ?: data().compute().seekInfo?.minSeekRange ?: 0.0).coerceAtMost(seekRange())

    /**
     * Rejects, in order: tesla-ineligible candidates, dead or removed ones, players, the owner,
     * allies and tamed animals. Marked targets skip the hostility, gas and laser-lock rules but
     * still need to be in range. Mortars need no line of sight; other profiles need clear sight
     * from aim height to the box center.
     */
    internal fun validTarget(candidate: LivingEntity, marked: Boolean = false): Boolean {
        if (profile.isTesla && !TeslaArc.eligible(candidate)) return false
        if (!candidate.isAlive || candidate.isRemoved || candidate is Player || candidate == owner || candidate.isAlliedTo(this)) return false
        if (candidate is TamableAnimal && candidate.isTame) return false
        if (!marked && !CombatHostility.isHostileTo(candidate, owner, HelldiversConfig.attackNeutralMobs.get())) return false
        // Gas mortars pass over enemies that are already gassed.
        if (!marked && profile.isGasMortar && candidate.hasEffect(ModEffects.GAS)) return false
        val distance = distanceToSqr(candidate)
        // A laser keeps its current target anywhere within BEAM_RANGE, even outside the min..seek
        // band and without a sight check.
        if (!marked && profile.isLaser && candidate == target) {
            return distance <= LaserClock.BEAM_RANGE.pow(2.0)
        }
        // Squared distance is compared with squared bounds; for example, min 4 and seek 48 accept
        // 16..2304.
        if (distance !in minRange().pow(2.0)..seekRange().pow(2.0)) return false
        if (profile.isMortar) return true
        return clearSight(position().add(0.0, profile.aimHeight, 0.0), candidate.boundingBox.center)
    }

    /**
     * Applies the same min..seek band to a marked point as validTarget applies to entities.
     */
    internal fun markPointInRange(point: Vec3): Boolean {
        return distanceToSqr(point) in minRange().pow(2.0)..seekRange().pow(2.0)
    }

    private fun markedTarget(): LivingEntity? {
        val level = level() as? ServerLevel ?: return null
        val command = TargetMarks.preferred(this) ?: return null
        return TargetMarks.resolve(level, command) as? LivingEntity
    }

    /**
     * A marked target always wins. Otherwise the current target is kept while it stays valid, and
     * replaced when it is not or when rescan is requested.
     */
    private fun updateTarget(rescan: Boolean = false) {
        markedTarget()?.let { target = it; return }
        if (target?.takeIf(::validTarget) == null || rescan) target = acquireTarget()
    }

    private fun acquireTarget(): LivingEntity? {
        markedTarget()?.let { return it }
        // Nearest valid living entity in a box inflated by seek range; the box reaches past the
        // sphere, and validTarget's distance check trims the corners.
        return level().getEntitiesOfClass(LivingEntity::class.java, boundingBox.inflate(seekRange())).filter { validTarget(it) }.minByOrNull { distanceToSqr(it) }
    }
    /**
     * True only when no block collider lies between the two points; fluids do not block.
     */
    private fun clearSight(start: Vec3, end: Vec3) = level().clip(ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).type == HitResult.Type.MISS
    /**
     * Ankle height is min(0.25, 15% of the box height) above the feet: 0.25 for a 1.95-tall mob,
     * 0.075 for a 0.5-tall one.
     */
    private fun flameAimPoint(enemy: LivingEntity): Vec3 {
        val bounds = enemy.boundingBox
        val ankle = Vec3(bounds.center.x, bounds.minY + minOf(0.25, bounds.ysize * 0.15), bounds.center.z)
        val axis = position().add(0.0, profile.aimHeight, 0.0)
        return if (clearSight(axis, ankle)) ankle else bounds.center
    }

    private fun aimAt(enemy: LivingEntity) = aimAt(enemy.boundingBox.center)

    /**
     * Rockets and mortars fire straight from the muzzle. Other guns may shift the origin along the
     * barrel through SentryAim; root is the barrel start, one muzzle z-offset behind the muzzle.
     */
    private fun firingOrigin(enemy: LivingEntity, muzzle: Vec3, direction: Vec3): Vec3 {
        if (profile.isRocket || profile.isMortar) return muzzle
        val root = muzzle.subtract(direction.normalize().scale(profile.muzzleOffsets.first().z))
        // A shifted origin is only used when the barrel root can see it.
        return SentryAim.firingOrigin(muzzle, direction, profile.muzzleOffsets.first().z, enemy.boundingBox).also {
            if (it != muzzle && !clearSight(root, it)) return muzzle
        }
    }

    /**
     * Builds the aim vector from the pivot at aimHeight to the point. SentryAim corrects it for
     * the muzzle offset and, except for rockets, the barrel position; the resulting angles are
     * stored and drive the turret.
     */
    private fun aimAt(point: Vec3) { val axis = position().add(0.0, profile.aimHeight, 0.0); val vector = axis.vectorTo(point); val muzzleOffset = profile.muzzleOffsets.firstOrNull() ?: Vec3.ZERO; val barrelOffset = if (profile.isRocket) Vec3.ZERO else getBarrelPosition() ?: Vec3.ZERO; val aim = SentryAim.angles(vector, barrelOffset, muzzleOffset); turretAimYaw = toDegrees(aim.yaw).toFloat(); turretAimPitch = toDegrees(aim.pitch).toFloat(); driveAim() }

    /**
     * Turns aim yaw and pitch in degrees into a unit vector, with yaw measured about Y from +Z:
     * yaw 90° and pitch 0° give (1, 0, 0).
     */
    private fun driveAim() {
        val yaw = toRadians(turretAimYaw.toDouble())
        val pitch = toRadians(turretAimPitch.toDouble())
        turretAutoAimFromVector(
            Vec3(sin(yaw) * cos(pitch), sin(pitch), cos(yaw) * cos(pitch)),
        )
    }

    /**
     * Records each phase change, so a later tickClient eases instead of snapping.
     */
    override fun onClientPhaseChanged(next: Phase) {
        if (next == Phase.ACTIVE && clientAimPhase == Phase.DEPLOYING) {
            // Deployment just finished: start from the resting barrel pose.
            turretYRot = 0f
            turretXRot = if (profile.isMortar) -70f else 0f
            turretYRotO = turretYRot
            turretXRotO = turretXRot
        }
        clientAimPhase = next
    }

    /**
     * Shifts the rotor angles for interpolation. While active or destroyed, it moves the turret
     * toward the synched server angles by at most the turn speed per tick, taking yaw the short
     * way round. For example, going from 170° to -170° at speed 5 steps to 175°, because
     * wrapDegrees gives +20.
     */
    override fun tickClient() {
        previousRotorAngle = visualRotorAngle
        visualRotorAngle = rotorAngle
        if (phase == Phase.ACTIVE || phase == Phase.DESTROYED) {
            val targetYaw = entityData.get(DATA_SERVER_TURRET_YAW)
            val targetPitch = entityData.get(DATA_SERVER_TURRET_PITCH)
            if (clientAimPhase == null) {
                // No phase seen yet: snap straight to the server's turret angles.
                turretYRot = targetYaw
                turretXRot = targetPitch
                turretYRotO = turretYRot
                turretXRotO = turretXRot
            } else {
                val yawStep = Mth.wrapDegrees(targetYaw - turretYRotO).coerceIn(-turretTurnYSpeed, turretTurnYSpeed)
                turretYRot = turretYRotO + yawStep
                val pitchStep = (targetPitch - turretXRotO).coerceIn(-turretTurnXSpeed, turretTurnXSpeed)
                turretXRot = turretXRotO + pitchStep
            }
        }
        // Recorded at the end, so only the very first client tick snaps.
        clientAimPhase = phase
    }

    /**
     * A reload lasts the profile's reloadTicks, and its start time and age are synced.
     */
    private fun startReload() { reloadTicksLeft = profile.reloadTicks; entityData.set(DATA_RELOADING, true); entityData.set(DATA_RELOAD_START, level().gameTime); entityData.set(DATA_RELOAD_AGE, 0) }
    /**
     * Loads min(magazine, reserve) and takes that from the reserve; with unlimited ammo it loads
     * min(magazine, configuredAmmo) and leaves the reserve alone. For example, magazine 4 with
     * reserve 3 loads 3 and leaves reserve 0.
     */
    private fun finishReload() {
        modifyGunData("Main") {
            val capacity = minOf(it.get(GunProp.MAGAZINE), if (unlimitedAmmo) configuredAmmo else reserve)
            if (!unlimitedAmmo) reserve -= capacity
            it.ammo.set(capacity); it.virtualAmmo.set(0); it.reload.setState(ReloadState.NOT_RELOADING); it.reload.setTime(0)
            entityData.set(DATA_CLIP, capacity)
        }
        entityData.set(DATA_RELOADING, false)
    }
    /**
     * Tesla follows the parent, and lasers follow it unless overloaded. Other profiles retract
     * when the parent says so. Otherwise they retract only once initialised, not firing recently,
     * not reloading, without unlimited ammo, and out of both magazine and reserve.
     */
    override fun shouldRetract(): Boolean {
        if (profile.isTesla) return super.shouldRetract()
        if (profile.isLaser) return laserClock.state != LaserClock.State.OVERLOADED && super.shouldRetract()
        if (!super.shouldRetract()) {
            if (!initializedAmmo || unlimitedAmmo || firingRecently || reloading) return false
            if (reserve > 0 || (getGunData("Main")?.ammo?.get() ?: 1) > 0) return false
        }
        return true
    }
    /**
     * Stops every weapon clock and clears spinning and reloading, so nothing keeps running while
     * retracted.
     */
    override fun onRetracting() {
        laserClock.stop(); syncLaser(); teslaClock.reset(); syncTesla(); extinguishFlame(); entityData.set(DATA_SPINNING, false); entityData.set(DATA_RELOADING, false); resetFireClock()
    }

    /**
     * Mortar points are written only when set, and load checks for their keys. The cooldown is
     * saved as ticks remaining at the current game time. A laser's locked target is kept by UUID.
     */
    override fun addAdditionalSaveData(tag: CompoundTag) {
        super.addAdditionalSaveData(tag)
        tag.putBoolean("SentryInitialized", initializedAmmo)
        tag.putInt("SentryReserve", reserve); tag.putInt("SentryReloadTicks", reloadTicksLeft); tag.putInt("SentrySpinTicks", spinTicks)
        tag.putInt("SentryCasings", ejectedCasingCount)
        tag.putBoolean("GatlingEngaged", gatlingEngaged)
        mortarBurstPoint?.let {
            tag.putDouble("MortarTargetX", it.x)
            tag.putDouble("MortarTargetY", it.y)
            tag.putDouble("MortarTargetZ", it.z)
        }
        mortarShotPoint?.let {
            tag.putDouble("MortarShotX", it.x)
            tag.putDouble("MortarShotY", it.y)
            tag.putDouble("MortarShotZ", it.z)
        }
        tag.putInt("CannonBurstRemaining", burstClock.remaining)
        tag.putDouble("CannonCooldownTicks", burstClock.cooldownTicks(level().gameTime))
        tag.putDouble("RotorAngle", rotorClock.angle); tag.putDouble("RotorSpeed", rotorClock.speed)
        flameClock.save(tag, level().gameTime)
        laserClock.save(tag)
        teslaClock.save(tag)
        tag.putInt("TeslaIdleArcTicks", idleArcTicks)
        target?.takeIf { profile.isLaser }?.let { tag.putUUID("LaserLockedTarget", it.uuid) }
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        super.readAdditionalSaveData(tag)
        // The config is applied first, so the clamps below use the current magazine and ammo
        // limits.
        applyTurretConfig()
        mortarBurstPoint = if (tag.contains("MortarTargetX")) {
            Vec3(
                tag.getDouble("MortarTargetX"),
                tag.getDouble("MortarTargetY"),
                tag.getDouble("MortarTargetZ"),
            )
        } else {
            null
        }
        mortarShotPoint = if (tag.contains("MortarShotX")) {
            Vec3(
                tag.getDouble("MortarShotX"),
                tag.getDouble("MortarShotY"),
                tag.getDouble("MortarShotZ"),
            )
        } else {
            null
        }
        // An active turret with a saved phase counts as initialised even when the flag is missing.
        initializedAmmo = tag.getBoolean("SentryInitialized") || (tag.contains("sbw_helldiver:phase") && phase == Phase.ACTIVE)
        // Brings health in line with the phase: spent turrets get full health, and a wreck outside
        // DESTROYED is moved there at 1 health.
        if (phase == Phase.SPENT) { isWreck = false; health = maxHealth } else if (isWreck && phase != Phase.DESTROYED) { health = 1f; enterPhase(Phase.DESTROYED) }
        val savedCooldown = tag.getDouble("CannonCooldownTicks")
        // Remaining shots are clamped to 0..burstSize-1 and the cooldown to the longer of interval
        // and pause; a non-finite cooldown becomes 0.
        burstClock.restore(
            tag.getInt("CannonBurstRemaining").coerceIn(0, (profile.burstSize - 1).coerceAtLeast(0)),
            if (savedCooldown.isFinite()) savedCooldown.coerceIn(0.0, maxOf(burstInterval(), burstPause())) else 0.0,
            level().gameTime,
        )
        reserve = tag.getInt("SentryReserve"); reloadTicksLeft = tag.getInt("SentryReloadTicks"); spinTicks = tag.getInt("SentrySpinTicks")
        ejectedCasingCount = tag.getInt("SentryCasings")
        // Engagement is restored only for active gatlings that are not wrecks.
        gatlingEngaged = tag.getBoolean("GatlingEngaged") && profile.isGatling && phase == Phase.ACTIVE && !isWreck
        if (profile.isFlame && phase == Phase.ACTIVE && !isWreck) flameClock.restore(tag, level().gameTime)
        else flameClock.reset()
        entityData.set(DATA_FLAME_STATE, flameClock.state.ordinal)
        if (profile.isLaser) {
            laserClock.restore(tag)
            syncLaser()
            // The locked laser target is looked up by UUID on the server; it becomes null if that
            // entity is not found.
            target = if (tag.hasUUID("LaserLockedTarget")) (level() as? ServerLevel)?.getEntity(tag.getUUID("LaserLockedTarget")) as? LivingEntity else null
        }
        if (profile.isTesla) {
            if (phase == Phase.ACTIVE && !isWreck) teslaClock.restore(tag) else teslaClock.reset()
            syncTesla()
            // A stored 0 becomes 1, so the idle countdown still runs down to an arc.
            idleArcTicks = tag.getInt("TeslaIdleArcTicks").coerceIn(1, 60)
        }
        rotorClock.angle = tag.getDouble("RotorAngle"); rotorClock.speed = tag.getDouble("RotorSpeed")
        entityData.set(DATA_ROTOR_ANGLE, rotorClock.angle.toFloat()); visualRotorAngle = rotorAngle; previousRotorAngle = rotorAngle
        // Only active rockets with ticks left resume a reload.
        entityData.set(DATA_RELOADING, profile.isRocket && reloadTicksLeft > 0 && phase == Phase.ACTIVE)
        // Back-dates the reload start by the elapsed ticks: with reloadTicks 40 and 15 left, the
        // start is 25 ticks ago.
        entityData.set(DATA_RELOAD_START, level().gameTime - (profile.reloadTicks - reloadTicksLeft)); entityData.set(DATA_RELOAD_AGE, reloadAge)
        modifyGunData("Main") {
            // Final clamp of loaded rounds to min(magazine, configuredAmmo) and of rocket reserve
            // to what is left over.
            val capacity = minOf(it.get(GunProp.MAGAZINE), configuredAmmo)
            it.ammo.set(it.ammo.get().coerceIn(0, capacity.coerceAtLeast(0)))
            reserve = if (profile.isRocket) reserve.coerceIn(0, (configuredAmmo - it.ammo.get()).coerceAtLeast(0)) else 0; entityData.set(DATA_CLIP, it.ammo.get())
        }
    }

    /**
     * WEAPON_NAME matches the "Main" gun key used throughout. Each synched id below must also be
     * defined in defineSynchedData.
     */
    companion object {
        const val WEAPON_NAME = "Main"
        const val EXPLOSION_MULTIPLIER = 0.5f
        private val DATA_RELOADING: EntityDataAccessor<Boolean> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.BOOLEAN)
        private val DATA_RELOAD_START: EntityDataAccessor<Long> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.LONG)
        private val DATA_RELOAD_AGE: EntityDataAccessor<Int> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.INT)
        private val DATA_SPINNING: EntityDataAccessor<Boolean> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.BOOLEAN)
        private val DATA_CLIP: EntityDataAccessor<Int> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.INT)
        private val DATA_ROTOR_ANGLE: EntityDataAccessor<Float> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.FLOAT)
        private val DATA_SERVER_TURRET_YAW: EntityDataAccessor<Float> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.FLOAT)
        private val DATA_SERVER_TURRET_PITCH: EntityDataAccessor<Float> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.FLOAT)
        private val DATA_LASER_STATE: EntityDataAccessor<Int> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.INT)
        private val DATA_TESLA_STATE: EntityDataAccessor<Int> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.INT)
        private val DATA_TESLA_AGE: EntityDataAccessor<Int> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.INT)
        private val DATA_TESLA_ARC: EntityDataAccessor<CompoundTag> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.COMPOUND_TAG)
        private val DATA_LASER_HEAT: EntityDataAccessor<Float> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.FLOAT)
        private val DATA_LASER_LENGTH: EntityDataAccessor<Float> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.FLOAT)
        private val DATA_LASER_BACKOFF: EntityDataAccessor<Float> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.FLOAT)
        private val DATA_FLAME_STATE: EntityDataAccessor<Int> = SynchedEntityData.defineId(SentryHellpodEntity::class.java, EntityDataSerializers.INT)
    }
}
