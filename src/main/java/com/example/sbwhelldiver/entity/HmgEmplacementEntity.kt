/*
 * Runs a mounted heavy machine gun that one player operates from a single seat. The client's yaw,
 * pitch, trigger and optional aim point reach acceptInput, which stores a mechanical set-point and
 * a desired aim point. On each active server tick, tickActive eases a synced handling aim toward
 * that point, slews the turret angles toward the set-point, and fires from alternating muzzles
 * while fresh trigger input, an elapsed cooldown and ammunition allow it. Recoil is held as synced
 * yaw and pitch offsets on the handling aim, and shots leave the muzzle toward that aim inside a
 * cone around the bore. tick stores the previous angles before anything changes them, so renderers
 * can interpolate between ticks.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.init.ModTags
import com.example.sbwhelldiver.client.HmgClient
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.DamageTypeTags
import net.minecraft.util.Mth
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import kotlin.math.cbrt
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

/** Mounted HMG emplacement: an operator-aimed gun with two alternating barrels. */
open class HmgEmplacementEntity(type: EntityType<*>, level: Level) : AbstractHellpodEntity(type, level) {
    /** Falls back to 300 rounds without a turret config. */
    open val ammunitionCapacity: Int get() = turretConfig?.ammunition?.get() ?: CAPACITY
    /** Handling ergonomics used for the operator's gameplay aim. */
    open val ergonomics: Double get() = 65.0
    /**
     * Passed to HmgErgonomics.step for the turret's own slewing in updateWeaponAim, separately
     * from ergonomics, which drives the handling aim.
     */
    open val mechanicalErgonomics: Double get() = 65.0
    /**
     * Angle limit given to EmplacementAimMath.constrain around the bore direction, so a shot can
     * stray from the barrel's pose only by this much.
     */
    open val fireNodePoseLimitDegrees: Double get() = 5.0
    /** Barrels alternate with shot-serial parity. */
    open val nextBarrel: Int get() = shotSerial.toInt() and 1

    /** Upward aim kick added per shot. */
    protected open val verticalAimKick: Float get() = 0.32f
    /**
     * Magnitude handed to EmplacementAimMath.shotHorizontal, both when a shot adds accumulated yaw
     * kick and when the single-shot envelope is evaluated.
     */
    protected open val horizontalAimKick: Double get() = 0.10
    /** Scales the mechanical slew speed. */
    open val aimSpeedMultiplier: Double get() = 1.0
    /**
     * Forwarded unchanged to HmgErgonomics.step for both turret axes.
     */
    open val minimumClosingSpeed: Double get() = 0.0
    /** Whether mechanical aim keeps slewing with no operator seated. */
    protected open val movesWithoutOperator: Boolean get() = false
    /** Retraction waits until the seat is empty. */
    protected open val waitForManualDismount: Boolean get() = true
    /** Recoil follows a per-shot envelope instead of accumulating. */
    protected open val singleShotAimRecoil: Boolean get() = false
    /** Cap on accumulated upward aim kick. */
    protected open val maximumAimKick: Float get() = 4f
    /** Zoom factor while aiming. */
    open val aimZoom: Double get() = 1.5
    /** Ticks between rounds from the configured RPM. */
    open val shotInterval: Int get() = max(ceil(1_200.0 / (turretConfig?.rpm?.get() ?: 600)).toInt(), 1)
    /**
     * When false, awaitingFirstMount and isFirstMountLevelling are both false, so tickActive never
     * starts the timer and never blocks fire.
     */
    protected open val needsFirstMountLevelling: Boolean get() = true
    /**
     * Long.MIN_VALUE in FIRST_MOUNT_START is the never-mounted marker, set by defineSynchedData
     * and by loading a save that is not yet settled.
     */
    val awaitingFirstMount: Boolean get() = needsFirstMountLevelling &&
        entityData[FIRST_MOUNT_START] == Long.MIN_VALUE
    /**
     * Ticks since the first mount, clamped to 0..FIRST_MOUNT_TICKS. For example, start 1000 gives
     * 5 at game time 1005 and 8 from 1008 onward. A start later than the current time also yields
     * 0.
     */
    val firstMountAge: Int get() =
        if (entityData[FIRST_MOUNT_START] == Long.MIN_VALUE) 0
        else (level().gameTime - entityData[FIRST_MOUNT_START]).coerceIn(0, FIRST_MOUNT_TICKS.toLong()).toInt()
    /**
     * True for ages 0 through 7, which is the eight ticks after the timer starts.
     */
    val isFirstMountLevelling: Boolean get() = needsFirstMountLevelling && !awaitingFirstMount &&
        firstMountAge < FIRST_MOUNT_TICKS
    /**
     * Local offset of the weapon pivot. aimAnchor adds it without rotation, while muzzle and
     * casing positions add it before the yaw rotation.
     */
    open val weaponPivot: Vec3 get() = Vec3(0.0, 1.756706875, 0.003755625)
    /**
     * Rotated by the interpolated weapon yaw in operatorPosition, so the seat swings around with
     * the gun.
     */
    open val operatorOffset: Vec3 get() = OPERATOR_OFFSET

    /** Earliest game time at which the next round may fire. */
    private var nextShot = 0L
    /** Fractional tick remainder carried between shots. */
    private var cadenceError = 0.0
    /** Mechanical set-point taken from operator input. */
    protected var requestedYaw = 0f
    /**
     * Clamped to -65..75 in acceptInput, the same range updateWeaponAim applies to the turret
     * pitch.
     */
    protected var requestedPitch = 0f
    /**
     * Latest fire flag from the operator. It is cleared on mount, operator change, levelling,
     * empty magazine, loss of operator, retraction, destruction and load.
     */
    private var trigger = false
    /**
     * Game time of the last accepted input. A trigger is honoured only while this is at most 5
     * ticks old, and -100 makes it stale from the start.
     */
    private var inputAt = -100L
    /**
     * Id of the player last seen seated, or -1 for none. tickActive compares it with the current
     * passenger to detect a new operator.
     */
    private var operatorId = -1
    /**
     * World point from the last input. When null, updateGameplayAim aims 200 blocks along the
     * requested angles instead. It is cleared on activation and on load.
     */
    private var desiredAimPoint: Vec3? = null
    /**
     * Only updated after addFreshEntity accepts a bullet, so a failed spawn leaves the previous
     * barrel.
     */
    var lastBarrel = -1
        private set

    /** Lowers mouse sensitivity while looking through the zoomed sight. */
    override fun getSensitivity(original: Double, zoom: Boolean, seatIndex: Int, onGround: Boolean): Double {
        // Uses the cube root so the zoom effect is softened. With aimZoom 1.5, cbrt(1/1.5) is
        // about 0.874, so sensitivity drops roughly 13%. This applies only on the client, while
        // HmgClient reports this entity as mounted and aiming.
        var sensitivity = super.getSensitivity(original, zoom, seatIndex, onGround)
        if (level().isClientSide && HmgClient.mounted() === this && HmgClient.aiming()) {
            sensitivity *= cbrt(1.0 / aimZoom)
        }
        return sensitivity
    }

    /** No-op: turret angles are set in tick. */
    override fun adjustTurretAngle() = Unit

    override fun shouldRiderSit(): Boolean = false

    /**
     * Seat position plus the player's eye height. It serves as the first-person camera and as the
     * start of the rear camera's block clip.
     */
    private fun operatorEye(partial: Float, player: Player): Vec3 =
        operatorPosition(partial).add(0.0, player.eyeHeight.toDouble(), 0.0)

    /** Third-person camera behind the operator, pulled in front of any blocking geometry. */
    fun rearCameraPosition(partial: Float, player: Player): Vec3 {
        val eye = operatorEye(partial, player)
        // 1.1 up and 1.75 back, turned by the player's view yaw. At yaw 0 this is (0, 1.1, -1.75);
        // at yaw 90 it becomes (1.75, 1.1, 0), still behind the view.
        val offset = rotateYaw(Vec3(0.0, 1.1, -1.75), player.getViewYRot(partial).toDouble())
        val wanted = eye.add(offset)
        val hit = level().clip(ClipContext(eye, wanted, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
        if (hit.type == HitResult.Type.MISS) return wanted
        // Stops 0.12 short of the hit but never nearer than 0.05 to the eye. A wall 1.0 away puts
        // the camera 0.88 along the offset direction.
        return eye.add(offset.normalize().scale((eye.distanceTo(hit.location) - 0.12).coerceAtLeast(0.05)))
    }

    open fun getThirdPersonCameraPosition(): Vec3 = Vec3.ZERO

    /**
     * The zoom flag is ignored here. Only first versus third person chooses between the eye and
     * the rear camera.
     */
    override fun getCameraPosition(partial: Float, player: Player, zoom: Boolean, isFirstPerson: Boolean): Vec3 =
        if (isFirstPerson) operatorEye(partial, player)
        else rearCameraPosition(partial, player)

    /**
     * The camera follows the player's own view angles rather than the turret, so the view can lead
     * the slower mechanical aim.
     */
    override fun getCameraRotation(partial: Float, player: Player, zoom: Boolean, isFirstPerson: Boolean): Vec2 =
        Vec2(player.getViewYRot(partial), player.getViewXRot(partial))

    /**
     * The zoom flag is always false, which does not matter because getCameraRotation ignores it.
     */
    fun cameraAimDirection(partial: Float, player: Player, isFirstPerson: Boolean): Vec3 {
        val look = getCameraRotation(partial, player, false, isFirstPerson)
        return EmplacementAimMath.direction(look.x, look.y)
    }

    /** Mechanical yaw/pitch that points the midpoint of the muzzles at a world-space point. */
    open fun aimAnglesAt(point: Vec3): Vec2 {
        // Uses the midpoint of the first and last muzzle offsets, so muzzleOffsets must not be
        // empty. The target is measured from the pivot height above the entity origin, the muzzle
        // gains only the pivot's sideways offset, and the pivot's z goes to HmgAimMath.angles
        // separately.
        val muzzle = profile.muzzleOffsets.first().add(profile.muzzleOffsets.last()).scale(0.5)
        return HmgAimMath.angles(
            point.subtract(position().add(0.0, weaponPivot.y, 0.0)),
            muzzle.add(weaponPivot.x, 0.0, 0.0),
            weaponPivot.z
        )
    }

    /**
     * Mechanical turret angles, distinct from the synced handling angles that gameplay aim and
     * recoil use.
     */
    val weaponYaw: Float get() = turretAimYaw
    val weaponPitch: Float get() = turretAimPitch
    /**
     * Captured at the start of tick, before any aim update, so interpolation runs from last tick's
     * pose to this one.
     */
    var previousWeaponYaw = 0f
        private set
    var previousWeaponPitch = 0f
        private set
    /**
     * Unsynced copies kept on each side for interpolation in gameplayAimDirection.
     */
    private var previousHandlingYaw = 0f
    private var previousHandlingPitch = 0f
    private var previousRecoilYaw = 0f
    private var previousRecoilPitch = 0f

    /**
     * Allows one seat only, and only while ACTIVE, not wrecked and not empty. An emptied magazine
     * therefore refuses new operators.
     */
    override fun canAddPassenger(passenger: Entity): Boolean =
        passenger is Player && !passenger.isSpectator && phase == Phase.ACTIVE && !isWreck &&
            ammoRemaining > 0 && passengers.isEmpty()

    /**
     * A shift-click with a crowbar is refused while the gun is occupied, removed or wrecked, and
     * the crowbar action runs only on the server. Everything else mounts with the main hand only.
     */
    override fun interact(player: Player, hand: InteractionHand): InteractionResult {
        val held = player.getItemInHand(hand)
        if (player.isShiftKeyDown && held.`is`(ModTags.Items.TOOLS_CROWBAR)) {
            if (isRemoved || isWreck || passengers.isNotEmpty()) return InteractionResult.FAIL
            if (!level().isClientSide) onCrowbarInteract(held, player, hand)
            return InteractionResult.sidedSuccess(level().isClientSide)
        }
        if (hand != InteractionHand.MAIN_HAND || !canAddPassenger(player)) return InteractionResult.PASS
        if (!level().isClientSide) {
            // Starts the set-point at the current turret angles so the gun does not swing on
            // mounting. maxOf keeps any pending cooldown instead of resetting it.
            trigger = false
            operatorId = player.id
            requestedYaw = weaponYaw
            requestedPitch = weaponPitch
            nextShot = maxOf(nextShot, level().gameTime)
            player.startRiding(this, true)
        }
        return InteractionResult.sidedSuccess(level().isClientSide)
    }

    /**
     * Server-side only; input from anyone but the seated operator, or while inactive or wrecked,
     * is ignored.
     */
    fun acceptInput(player: Player, yaw: Float, pitch: Float, fire: Boolean, aimPoint: Vec3? = null) {
        if (level().isClientSide || player != operator || phase != Phase.ACTIVE || isWreck ||
            !yaw.isFinite() || !pitch.isFinite()) return
        // Rejects aim points that are non-finite or farther than 220 blocks. Comparing squared
        // distances avoids a square root.
        if (aimPoint != null && (!aimPoint.x.isFinite() || !aimPoint.y.isFinite() || !aimPoint.z.isFinite() ||
                aimPoint.distanceToSqr(position()) > 220.0 * 220.0)) return
        // A supplied aim point overrides the raw yaw and pitch for the mechanical set-point
        // through aimAnglesAt.
        val mechanical = aimPoint?.let { aimAnglesAt(it) }
        requestedYaw = Mth.wrapDegrees(mechanical?.x ?: yaw)
        requestedPitch = (mechanical?.y ?: pitch).coerceIn(-65f, 75f)
        // Without an aim point, the target is 200 blocks along the unclamped view direction from
        // the aim anchor.
        desiredAimPoint = aimPoint ?: aimAnchor().add(EmplacementAimMath.direction(yaw, pitch).scale(200.0))
        trigger = fire
        inputAt = level().gameTime
    }

    override fun tick() {
        // Preserve render history before either mounted or unmanned state mutates aim.
        previousWeaponYaw = weaponYaw
        previousWeaponPitch = weaponPitch
        previousHandlingYaw = handlingYaw
        previousHandlingPitch = handlingPitch
        previousRecoilYaw = recoilYaw
        previousRecoilPitch = recoilPitch
        super.tick()
        // With nobody seated, recoil still decays here. While someone is operating,
        // updateGameplayAim decays it instead, except during levelling, when tickActive returns
        // first.
        if (!level().isClientSide && operator == null) decayAimRecoil()
        // Pins the emplacement in place for as long as it is active.
        if (phase == Phase.ACTIVE) { setOnGround(true); deltaMovement = Vec3.ZERO }
        // Turret rotations are stored relative to the body yaw.
        setTurretYRotO(yRot - previousWeaponYaw)
        // Body-relative yaw: a body yaw of 90 with a weapon yaw of 120 stores -30.
        setTurretYRot(yRot - weaponYaw)
        setTurretXRotO(previousWeaponPitch)
        setTurretXRot(weaponPitch)
    }

    /**
     * Points both the turret and the handling aim along the body at level pitch. It also sets the
     * previous values, so the first interpolated frame does not sweep from an old pose.
     */
    override fun onActivated() {
        turretAimYaw = yRot
        turretAimPitch = 0f
        previousWeaponYaw = turretAimYaw
        previousWeaponPitch = turretAimPitch
        entityData[HANDLING_YAW] = yRot
        entityData[HANDLING_PITCH] = 0f
        previousHandlingYaw = yRot
        previousHandlingPitch = 0f
        desiredAimPoint = null
    }

    /** Slews the mechanical aim toward the requested set-point. */
    protected open fun updateWeaponAim() {
        // Yaw steps with wrapping enabled and pitch without. Pitch is clamped to the same -65..75
        // range as the set-point.
        turretAimYaw = HmgErgonomics.step(
            weaponYaw, requestedYaw, true, mechanicalErgonomics, aimSpeedMultiplier, minimumClosingSpeed
        )
        turretAimPitch = HmgErgonomics.step(
            weaponPitch, requestedPitch, false, mechanicalErgonomics, aimSpeedMultiplier, minimumClosingSpeed
        ).coerceIn(-65f, 75f)
    }

    override fun tickActive() {
        // With infinite ammo an emptied magazine is refilled.
        if (HelldiversConfig.infiniteTurretAmmo.get() && ammoRemaining == 0) entityData[AMMO] = ammunitionCapacity
        // Reads the seat once so every check in this tick sees the same passenger.
        val operator = operator
        if (operator != null && operator.isAlive && !operator.isSpectator && !isWreck) {
            // Catches a seat change that bypassed interact. It drops the stale trigger and keeps
            // any pending cooldown.
            if (operatorId != operator.id) {
                operatorId = operator.id
                trigger = false
                inputAt = -100
                nextShot = maxOf(nextShot, level().gameTime)
            }
            // The first mount starts the levelling timer.
            if (awaitingFirstMount) entityData[FIRST_MOUNT_START] = level().gameTime
            // Returning here also skips both aim updates, so the gun holds still while levelling.
            if (isFirstMountLevelling) {
                // Fire input is ignored until levelling has finished.
                trigger = false; return
            }
            // Handling aim runs first; it decays recoil and reads desiredAimPoint before the
            // turret slews.
            updateGameplayAim()
            updateWeaponAim()
            operator.yBodyRot = weaponYaw
            // Fire continues only while the client keeps resending input. Five ticks without input
            // release the trigger.
            if (trigger && level().gameTime - inputAt <= 5) {
                if (level().gameTime >= nextShot && ammoRemaining > 0) {
                    val level = level() as? ServerLevel ?: return
                    // When the bullet cannot be spawned, no ammo, recoil or cooldown is spent, and
                    // the shot is retried next tick.
                    if (!fireRound(level, operator)) return
                    // addAimRecoil keys its kick on shotSerial before markFired runs.
                    // singleShotRecoilYaw later reads shotSerial - 1 for the same purpose.
                    addAimRecoil()
                    if (!HelldiversConfig.infiniteTurretAmmo.get()) entityData[AMMO] = ammoRemaining - 1
                    // Synced so clients can compute shotAgeSeconds, reloadAge and isFeeding.
                    entityData[LAST_SHOT] = level.gameTime
                    markFired()
                    nextShot = level.gameTime + nextShotDelayTicks()
                    // An empty magazine releases the trigger and may retract the emplacement.
                    if (ammoRemaining == 0) { trigger = false; if (automaticRetractionEnabled() && shouldRetract()) enterPhase(Phase.RETRACTING) }
                }
            } else trigger = false
        } else {
            // Only subclasses that enable movesWithoutOperator keep slewing toward the last
            // set-point here.
            if (movesWithoutOperator) updateWeaponAim()
            // No valid operator: release the trigger and free the seat.
            trigger = false; operatorId = -1
            // A seated player who is dead or spectating, or a wrecked gun, causes the seat to be
            // emptied.
            if (operator != null) ejectPassengers()
        }
    }

    /** Converts fractional ticks per bullet into an integer cooldown without allowing bucket drift. */
    protected open fun nextShotDelayTicks(): Int {
        // The same exact interval that shotInterval rounds up. At 700 rpm it is about 1.714 ticks.
        // Starting from zero error, the delays run 2, 2, 2, 1 with error 0.286, 0.571, 0.857,
        // 0.143, which averages to the exact rate. At 600 rpm the delay is always 2 and the error
        // stays 0.
        val exactInterval = 1_200.0 / (turretConfig?.rpm?.get() ?: 600)
        // The tiny epsilon keeps an exact whole interval, such as 2.0, from rounding up to 3
        // through floating-point error.
        val delay = max(ceil(exactInterval - cadenceError - 1.0e-9).toInt(), 1)
        // Keeps the carried error within [0, 1), so the next ceil never goes more than one tick
        // off.
        cadenceError = (cadenceError + delay - exactInterval).coerceIn(0.0, 1.0 - 1.0e-9)
        return delay
    }

    protected open fun fireRound(server: ServerLevel, player: Player): Boolean {
        // Same parity rule as nextBarrel, so the predicted and the actual barrel agree.
        val barrel = shotSerial.toInt() and 1
        val origin = muzzlePosition(barrel)
        val direction = firingDirection(barrel)
        // Fails without side effects when the registered type does not produce a
        // SentryBulletEntity.
        val bullet = ModEntities.SENTRY_BULLET.get().create(server) as? SentryBulletEntity ?: return false
        bullet.owner = player
        bullet.setPos(origin)
        // Uses the configured damage when a turret config exists, otherwise 15.
        bullet.setDamage(turretConfig?.damage?.get()?.toFloat() ?: DAMAGE)
        bullet.setCustomGravity(0.01f)
        bullet.shoot(direction.x, direction.y, direction.z, 12f, 0.12f)
        // lastBarrel changes only when the world accepts the bullet.
        if (!server.addFreshEntity(bullet)) return false
        lastBarrel = barrel
        return true
    }

    /**
     * Adds the pivot unrotated, so the anchor ignores the turret yaw.
     */
    private fun aimAnchor(partial: Float = 1f): Vec3 = getPosition(partial).add(weaponPivot)
    /** Seconds since the last shot; infinite before the first one. */
    fun shotAgeSeconds(partial: Float = 1f): Double = if (shotSerial <= 0) Double.POSITIVE_INFINITY
        else ((level().gameTime - entityData[LAST_SHOT]).toDouble() + partial - 1.0).coerceAtLeast(0.0) * 0.05

    /** Horizontal kick of the last shot, faded by the recoil envelope. */
    private fun singleShotRecoilYaw(partial: Float = 1f): Float =
        EmplacementAimMath.shotHorizontal(uuid.leastSignificantBits, (shotSerial - 1).coerceAtLeast(0),
            horizontalAimKick) * EmplacementRecoil.aimEnvelope(shotAgeSeconds(partial)).toFloat()

    /** Follows the single-shot envelope, or lets accumulated recoil decay back to zero. */
    private fun decayAimRecoil() {
        // In single-shot mode the stored recoil is recomputed from the last shot's envelope each
        // call, rather than decayed.
        if (singleShotAimRecoil) {
            entityData[RECOIL_YAW] = singleShotRecoilYaw()
            entityData[RECOIL_PITCH] = -verticalAimKick *
                EmplacementRecoil.aimEnvelope(shotAgeSeconds()).toFloat()
            return
        }
        // e^-0.3 is about 0.741 per call. Accumulated pitch recoil of -4 falls to about -2.96
        // after one tick and about -0.2 after ten.
        val retained = exp(-0.1 * 3.0).toFloat()
        entityData[RECOIL_YAW] = recoilYaw * retained
        entityData[RECOIL_PITCH] = recoilPitch * retained
    }

    /** When true, handling aim jumps straight to the target instead of easing. */
    protected open val immediateGameplayAim: Boolean get() = false

    /** Eases the operator's handling aim toward the desired aim point. */
    private fun updateGameplayAim() {
        decayAimRecoil()
        // Falls back to 200 blocks along the mechanical set-point when no aim point has arrived.
        val combinedTarget = desiredAimPoint ?: aimAnchor().add(EmplacementAimMath.direction(requestedYaw, requestedPitch).scale(200.0))
        val delta = combinedTarget.subtract(aimAnchor())
        val target = EmplacementAimMath.angles(delta)
        // Wrapped to -180..180 so the synced handling yaw never drifts unbounded.
        entityData[HANDLING_YAW] = Mth.wrapDegrees(if (immediateGameplayAim) target.x else
            EmplacementAimMath.follow(handlingYaw, target.x, true, ergonomics = ergonomics))
        entityData[HANDLING_PITCH] = if (immediateGameplayAim) target.y.coerceIn(-89f, 89f) else
            EmplacementAimMath.follow(handlingPitch, target.y, false, ergonomics = ergonomics).coerceIn(-89f, 89f)
        // Stored so clients can rebuild the aimed point as anchor plus direction times distance;
        // the default is 200.
        entityData[AIM_DISTANCE] = delta.length().coerceIn(0.05, 210.0).toFloat()
    }

    private fun addAimRecoil() {
        // Deterministic per-entity horizontal kick for the current shot.
        val yaw = EmplacementAimMath.shotHorizontal(uuid.leastSignificantBits, shotSerial, horizontalAimKick)
        // Horizontal kick accumulates but is capped at ±1.5 degrees.
        entityData[RECOIL_YAW] = (recoilYaw + yaw).coerceIn(-1.5f, 1.5f)
        // Negative pitch is upward, so kick accumulates upward to the cap. At 0.32 per shot with
        // no decay, the 13th shot hits -4.
        entityData[RECOIL_PITCH] = (recoilPitch - verticalAimKick).coerceAtLeast(-maximumAimKick)
    }

    /** Interpolated handling aim direction including recoil. */
    fun gameplayAimDirection(partial: Float = 1f): Vec3 {
        // Single-shot mode evaluates the envelope at the partial tick. Otherwise it lerps the
        // synced recoil between ticks.
        val yawKick = if (singleShotAimRecoil) singleShotRecoilYaw(partial) else Mth.lerp(partial, previousRecoilYaw, recoilYaw)
        val pitchKick = if (singleShotAimRecoil)
            -verticalAimKick * EmplacementRecoil.aimEnvelope(shotAgeSeconds(partial)).toFloat()
        else Mth.lerp(partial, previousRecoilPitch, recoilPitch)
        // Interpolates along the short way round. From 179 to -179 the wrapped difference is 2, so
        // partial 0.5 gives 180, not 0.
        val yaw = previousHandlingYaw + Mth.wrapDegrees(handlingYaw - previousHandlingYaw) * partial + yawKick
        val pitch = Mth.lerp(partial, previousHandlingPitch, handlingPitch) + pitchKick
        return EmplacementAimMath.direction(yaw, pitch.coerceIn(-89f, 89f))
    }

    private fun unconstrainedAimDelta(barrel: Int, partial: Float): Vec3 {
        // Both barrels aim at the same reconstructed point, so their shots converge there despite
        // different muzzle offsets.
        val aimedAt = aimAnchor(partial).add(gameplayAimDirection(partial).scale(entityData[AIM_DISTANCE].toDouble()))
        return aimedAt.subtract(muzzlePosition(barrel, partial))
    }

    /** Aim delta limited to a cone around the bore. */
    private fun limitedFiringDirection(barrel: Int, partial: Float): Vec3 =
        EmplacementAimMath.constrain(unconstrainedAimDelta(barrel, partial), boreDirection(partial), fireNodePoseLimitDegrees)

    /** Point that the constrained shot actually reaches. */
    fun effectiveAimTarget(barrel: Int = nextBarrel, partial: Float = 1f): Vec3 {
        val muzzle = muzzlePosition(barrel, partial)
        // Distance is floored at 0.05 so the trace never gets a zero length.
        val distance = unconstrainedAimDelta(barrel, partial).length().coerceAtLeast(0.05)
        // Uses the cone-limited direction, so an aim outside the bore cone hits along the cone's
        // edge.
        val direction = limitedFiringDirection(barrel, partial)
        return EmplacementAimTrace.trace(this, muzzle, direction, distance)
    }

    /** Direction from the muzzle to the effective aim target. */
    fun firingDirection(barrel: Int = nextBarrel, partial: Float = 1f): Vec3 {
        val delta = effectiveAimTarget(barrel, partial).subtract(muzzlePosition(barrel, partial))
        // When the traced point sits on the muzzle, uses the constrained direction instead of
        // normalizing a zero-length vector.
        return if (delta.lengthSqr() < 1.0e-8) limitedFiringDirection(barrel, partial) else delta.normalize()
    }

    /**
     * With infinite ammo and a positive capacity this never retracts for lack of ammo. When
     * tickActive calls it, the operator is still seated, so with waitForManualDismount it returns
     * false there.
     */
    override fun shouldRetract(): Boolean =
        ammoRemaining <= 0 && (!HelldiversConfig.infiniteTurretAmmo.get() || ammunitionCapacity <= 0) &&
            (!waitForManualDismount || passengers.isEmpty())

    /**
     * Releases the trigger and clears the operator, so a retracting gun cannot keep firing.
     */
    override fun onRetracting() {
        trigger = false; operatorId = -1; ejectPassengers()
    }

    /**
     * Wrap-aware, like the handling yaw, so crossing ±180 does not spin the model.
     */
    open fun interpolatedYaw(partial: Float): Float =
        previousWeaponYaw + Mth.wrapDegrees(weaponYaw - previousWeaponYaw) * partial
    open fun interpolatedPitch(partial: Float): Float = Mth.lerp(partial, previousWeaponPitch, weaponPitch)
    fun boreDirection(partial: Float = 1f): Vec3 {
        val yaw = Math.toRadians(interpolatedYaw(partial).toDouble())
        val pitch = Math.toRadians(interpolatedPitch(partial).toDouble())
        // Yaw 0 and pitch 0 give (0, 0, 1). Yaw 90 gives (-1, 0, 0), and negative pitch tips the
        // vector upward.
        return Vec3(-sin(yaw) * cos(pitch), -sin(pitch), cos(yaw) * cos(pitch))
    }

    private fun rotateYaw(v: Vec3, degrees: Double): Vec3 {
        // Turns about the vertical axis in the same sense as boreDirection: (0, 0, 1) at 90
        // degrees becomes (-1, 0, 0).
        val r = Math.toRadians(degrees); return Vec3(v.x * cos(r) - v.z * sin(r), v.y, v.x * sin(r) + v.z * cos(r))
    }

    open fun muzzlePosition(barrel: Int, partial: Float = 1f): Vec3 {
        val pivot = weaponPivot
        // Out-of-range indices are clamped: barrel 2 with two offsets uses index 1, and negative
        // values use 0.
        val local = profile.muzzleOffsets[barrel.coerceIn(0, profile.muzzleOffsets.lastIndex)]
        val pitch = Math.toRadians(interpolatedPitch(partial).toDouble())
        // Pitch tilts only the muzzle offset, before the pivot is added, so the barrels pitch
        // about the pivot. Yaw then turns everything about the entity origin.
        val tilted = Vec3(local.x, local.y * cos(pitch) - local.z * sin(pitch), local.y * sin(pitch) + local.z * cos(pitch))
        return getPosition(partial).add(rotateYaw(tilted.add(pivot), interpolatedYaw(partial).toDouble()))
    }

    /** Casing ejection port of the given barrel in world space. */
    fun casingExitPosition(barrel: Int, partial: Float = 1f): Vec3 {
        // Even barrels eject on the +x side and odd barrels on -x.
        val side = if (barrel and 1 == 0) 1.0 else -1.0
        // The sideways offset is 5.95 of a block's 16 pixels.
        val local = Vec3(side * 5.95 / 16.0, 0.408918125, -0.253755625)
        return getPosition(partial).add(rotateYaw(tiltWithBore(local, partial).add(weaponPivot), interpolatedYaw(partial).toDouble()))
    }

    /** Casing velocity, tilted with the bore and turned with the weapon yaw. */
    fun casingEjectionVelocity(barrel: Int, partial: Float = 1f): Vec3 {
        val side = if (barrel and 1 == 0) 1.0 else -1.0
        val local = Vec3(side * 0.24, 0.10, -0.06)
        // The 0.04 upward boost is added after rotation, so it stays vertical whatever the bore
        // pitch.
        return rotateYaw(tiltWithBore(local, partial), interpolatedYaw(partial).toDouble()).add(0.0, 0.04, 0.0)
    }

    private fun tiltWithBore(v: Vec3, partial: Float): Vec3 {
        val pitch = Math.toRadians(interpolatedPitch(partial).toDouble())
        // Positive pitch turns +z toward -y: at 90 degrees, (0, 0, 1) becomes (0, -1, 0), matching
        // the downward bore.
        return Vec3(v.x, v.y * cos(pitch) - v.z * sin(pitch), v.y * sin(pitch) + v.z * cos(pitch))
    }

    open fun operatorPosition(partial: Float = 1f): Vec3 =
        getPosition(partial).add(rotateYaw(operatorOffset, interpolatedYaw(partial).toDouble()))

    override fun positionRider(passenger: Entity, move: Entity.MoveFunction) {
        // Ignores entities that are not seated on this gun.
        if (!hasPassenger(passenger)) return
        val position = operatorPosition()
        move.accept(passenger, position.x, position.y, position.z)
        // Keeps the seated body facing along the weapon.
        if (passenger is LivingEntity) passenger.yBodyRot = weaponYaw
    }

    override fun getDismountLocationForPassenger(passenger: LivingEntity): Vec3 {
        // Exit beside the gun, turned with the weapon yaw, no lower than the surface.
        val relative = rotateYaw(Vec3(2.0, 0.0, -0.65), weaponYaw.toDouble())
        val exit = position().add(relative)
        // Uses the surface height at the exit column. The exit is never below the gun: at y 64
        // with a surface of 66, the player exits at 66.
        val floor = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(exit.x), Mth.floor(exit.z))
        return Vec3(exit.x, max(y, floor.toDouble()), exit.z)
    }

    override fun hurt(source: DamageSource, amount: Float): Boolean {
        // Rejects client calls, wrecks, removed or finished emplacements, non-finite or
        // non-positive amounts, and sources it is immune to.
        if (level().isClientSide || isWreck || isRemoved || phase in listOf(Phase.DONE, Phase.SPENT) || !amount.isFinite() ||
            amount <= 0f || isInvulnerableTo(source)) return false
        val explosion = source.`is`(DamageTypeTags.IS_EXPLOSION)
        // Explosions and player-caused damage skip super.hurt and go through onHurt. Explosion
        // damage is scaled by one minus the resistance, so 20 damage at the default 0.5 becomes
        // 10.
        val accepted = if (explosion || source.entity is Player) {
            lastDamageSource = source; lastDamageStamp = level().gameTime
            source.entity?.let { lastAttackerUUID = it.stringUUID }
            val mitigated = if (explosion)
                amount * (1.0 - (turretConfig?.explosionResistance?.get() ?: 0.5)).toFloat()
            else damageModifier.compute(this, source, amount)
            // Counts as a hit only when positive damage lowered health or wrecked the gun.
            val before = health; onHurt(mitigated, source.entity, true); mitigated > 0f && (health < before || isWreck)
        } else {
            // Other sources use the inherited handling, accepted if it reports success or health
            // fell.
            val before = health; super.hurt(source, amount) || health < before
        }
        // Any path that drains health destroys the gun here, even when the hit itself was not
        // accepted.
        if (health <= 0f && !isWreck) destroy()
        return accepted
    }

    override fun destroy() {
        // The guard makes repeated calls harmless once the gun is wrecked or removed.
        if (level().isClientSide || isWreck || isRemoved) return
        // Empties the seat before the phase change and the inherited destruction.
        trigger = false; ejectPassengers(); enterPhase(Phase.DESTROYED); super.destroy()
    }

    override fun addAdditionalSaveData(tag: CompoundTag) {
        super.addAdditionalSaveData(tag)
        tag.putInt("HmgAmmo", ammoRemaining); tag.putDouble("HmgCadenceError", cadenceError)
        tag.putFloat("HmgYaw", weaponYaw); tag.putFloat("HmgPitch", weaponPitch)
        // Stored as the inverse of awaitingFirstMount.
        tag.putBoolean("HmgHasBeenMounted", !awaitingFirstMount)
        // Remaining levelling ticks, zero once levelling has finished.
        tag.putInt("HmgFirstMountTicksRemaining", if (isFirstMountLevelling) FIRST_MOUNT_TICKS - firstMountAge else 0)
        tag.putFloat("HandlingYaw", handlingYaw); tag.putFloat("HandlingPitch", handlingPitch)
        tag.putFloat("AimRecoilYaw", recoilYaw); tag.putFloat("AimRecoilPitch", recoilPitch)
        tag.putFloat("AimDistance", entityData[AIM_DISTANCE])
        // Stores the remaining cooldown ticks rather than the shot age.
        tag.putInt("HmgShotCooldown", (nextShot - level().gameTime).coerceIn(0, shotInterval.toLong()).toInt())
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        super.readAdditionalSaveData(tag)
        // Saved ammo is clamped to the current capacity; saves without it start full.
        entityData[AMMO] = if (tag.contains("HmgAmmo")) tag.getInt("HmgAmmo").coerceIn(0, ammunitionCapacity) else ammunitionCapacity
        // Non-finite or out-of-range saved error falls back into [0, 1).
        cadenceError = tag.getDouble("HmgCadenceError").takeIf { it.isFinite() }?.coerceIn(0.0, 1.0 - 1.0e-9) ?: 0.0
        if (health > maxHealth) health = maxHealth
        // A missing or non-finite yaw falls back to the body yaw.
        turretAimYaw = tag.getFloat("HmgYaw").takeIf { tag.contains("HmgYaw") && it.isFinite() } ?: yRot
        turretAimPitch = (tag.getFloat("HmgPitch").takeIf { it.isFinite() } ?: 0f).coerceIn(-65f, 75f)
        previousWeaponYaw = weaponYaw; previousWeaponPitch = weaponPitch
        // Saves without the flag count as mounted when already active.
        val alreadySettled = if (tag.contains("HmgHasBeenMounted")) tag.getBoolean("HmgHasBeenMounted") else phase == Phase.ACTIVE
        // Resume only the unexpired portion of the levelling.
        val savedLevelling = tag.getInt("HmgFirstMountTicksRemaining").coerceIn(0, FIRST_MOUNT_TICKS)
        // Rebuilds the start time so levelling resumes where it stopped. Three remaining ticks
        // give start = now - 5, so the age is 5 and levelling lasts three more ticks; zero
        // remaining marks it finished.
        entityData[FIRST_MOUNT_START] = if (alreadySettled) level().gameTime - (FIRST_MOUNT_TICKS - savedLevelling) else Long.MIN_VALUE
        entityData[HANDLING_YAW] = if (tag.contains("HandlingYaw"))
            tag.getFloat("HandlingYaw").takeIf { it.isFinite() } ?: weaponYaw else weaponYaw
        entityData[HANDLING_PITCH] = if (tag.contains("HandlingPitch"))
            tag.getFloat("HandlingPitch").takeIf { it.isFinite() }?.coerceIn(-89f, 89f) ?: weaponPitch else weaponPitch
        entityData[RECOIL_YAW] = tag.getFloat("AimRecoilYaw").takeIf { it.isFinite() }?.coerceIn(-1.5f, 1.5f) ?: 0f
        // Pitch recoil is clamped to the fixed -4..0 range regardless of maximumAimKick.
        entityData[RECOIL_PITCH] = tag.getFloat("AimRecoilPitch").takeIf { it.isFinite() }?.coerceIn(-4f, 0f) ?: 0f
        entityData[AIM_DISTANCE] = if (tag.contains("AimDistance"))
            tag.getFloat("AimDistance").takeIf { it.isFinite() }?.coerceIn(0.05f, 210f) ?: 200f else 200f
        // Previous values match the loaded ones, so the first frame does not interpolate from
        // zero.
        previousHandlingYaw = handlingYaw; previousHandlingPitch = handlingPitch
        previousRecoilYaw = recoilYaw; previousRecoilPitch = recoilPitch
        desiredAimPoint = null
        // Clamped to shotInterval, so a save cannot impose a longer cooldown than one interval.
        val restoredCooldown = tag.getInt("HmgShotCooldown").coerceIn(0, shotInterval)
        nextShot = level().gameTime + restoredCooldown
        // Back-dates the last shot so reloadAge resumes. With an interval of 2 and a cooldown of
        // 1, LAST_SHOT is now - 1, so isFeeding stays true. A zero cooldown uses -100, which makes
        // isFeeding false.
        entityData[LAST_SHOT] = if (restoredCooldown > 0) nextShot - shotInterval else -100L
        trigger = false; operatorId = -1
    }

    companion object {
        const val DAMAGE = 15f; const val CAPACITY = 300
        /**
         * Length of first-mount levelling, and the cap on saved remaining levelling ticks.
         */
        const val FIRST_MOUNT_TICKS = 8
        /**
         * 0.9 up and one block behind the gun at yaw 0, since the bore points toward +z.
         */
        val OPERATOR_OFFSET = Vec3(0.0, 0.9, -1.0)
        /**
         * Synced so clients see the same levelling window as the server.
         */
        private val FIRST_MOUNT_START: EntityDataAccessor<Long> =
            SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.LONG)
        /**
         * Handling, recoil and aim distance are synced so client-side gameplayAimDirection and
         * firingDirection match the server's.
         */
        private val HANDLING_YAW: EntityDataAccessor<Float> = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.FLOAT)
        private val HANDLING_PITCH: EntityDataAccessor<Float> = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.FLOAT)
        private val RECOIL_YAW: EntityDataAccessor<Float> = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.FLOAT)
        private val RECOIL_PITCH: EntityDataAccessor<Float> = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.FLOAT)
        private val AIM_DISTANCE: EntityDataAccessor<Float> = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.FLOAT)
        private val LAST_SHOT: EntityDataAccessor<Long> = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.LONG)
        private val AMMO: EntityDataAccessor<Int> = SynchedEntityData.defineId(HmgEmplacementEntity::class.java, EntityDataSerializers.INT)
    }

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        super.defineSynchedData(builder)
        // Starts with a full magazine and no recorded shot.
        builder.define(AMMO, ammunitionCapacity); builder.define(LAST_SHOT, -100L)
        builder.define(HANDLING_YAW, 0f); builder.define(HANDLING_PITCH, 0f)
        builder.define(RECOIL_YAW, 0f); builder.define(RECOIL_PITCH, 0f); builder.define(AIM_DISTANCE, 200f)
        builder.define(FIRST_MOUNT_START, Long.MIN_VALUE)
    }

    /**
     * Ticks since the last shot, clamped to 0..shotInterval.
     */
    val reloadAge: Int get() = (level().gameTime - entityData[LAST_SHOT]).coerceIn(0, shotInterval.toLong()).toInt()
    /**
     * With an interval of 2 and a shot at tick 100, this is true at 100 and 101 and false from
     * 102. A negative LAST_SHOT means no shot has been recorded.
     */
    val isFeeding: Boolean get() = entityData[LAST_SHOT] >= 0 && reloadAge < shotInterval
    val ammoRemaining get() = entityData[AMMO]
    val handlingYaw get() = entityData[HANDLING_YAW]
    val handlingPitch get() = entityData[HANDLING_PITCH]
    val recoilYaw get() = entityData[RECOIL_YAW]
    val recoilPitch get() = entityData[RECOIL_PITCH]

    /**
     * Null when the seat is empty or holds anything other than a player.
     */
    val operator: Player? get() = firstPassenger as? Player
}
