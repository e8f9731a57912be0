/*
 * Runs a hellpod sentry from its fall out of the sky to its removal. The server advances `phase`
 * through `enterPhase` and ticks a per-phase counter; the phase, ages, firing flag, shot counter
 * and aim are published as synced entity data. A falling pod follows a curve from
 * `HellpodFlight.height`. Launch, arrival, start Y, rest Y and brake distance are synced, so the
 * client computes the same height locally and skips the inherited client sync. After landing, the
 * server pins the pod to `restY`. Subclasses supply behaviour through the open hooks, and save
 * data stores tick ages that are turned back into start times on load.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity
import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.asset.SentryProfile
import com.example.sbwhelldiver.client.HellpodAnimations
import com.example.sbwhelldiver.client.HellpodLandingShake
import com.example.sbwhelldiver.client.WeaponLighting
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.config.TurretConfig
import com.example.sbwhelldiver.config.TurretConfigs
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializer
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.Pose
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3
import kotlin.math.max

/**
 * Base for every hellpod-delivered sentry: a scheduled fall from the sky, impact, deploy, active service and
 * retraction, with the lifecycle state synced to clients.
 */
abstract class AbstractHellpodEntity(type: EntityType<*>, level: Level) : AutoAimableEntity(type, level) {
    /**
     * Both sync and save data store phases by ordinal, so reordering these entries changes what
     * existing data means. It would also break the cap-release inference on load, which compares
     * against the DEPLOYING ordinal.
     */
    enum class Phase { FALLING, IMPACT, DEPLOYING, ACTIVE, RETRACTING, DONE, DESTROYED, SPENT }

    open val packedAnimation = "animation.hellpod.packed"
    open val deployAnimation = "animation.hellpod.deploy"
    open val retractAnimation = "animation.hellpod.retract"

    /**
     * Counts ticks spent in ACTIVE. `enterPhase` resets it on entry, `lifetimeExpired` compares
     * against it, and it is saved.
     */
    protected var activeTicks = 0
    /**
     * Server-side tick count within the current phase. Each server tick mirrors it into
     * DATA_PHASE_AGE for clients.
     */
    private var phaseTicks = 0
    /**
     * Looked up from the entity type on every access rather than cached.
     */
    val profile: SentryProfile get() = AssetCatalog.profile(type)

    /** Latest game time the client sampled the flight curve at; it never moves backwards. */
    var flightSampleTime = Double.NaN
        /**
         * Only the client tick path writes it.
         */
        private set

    /**
     * Null when `TurretConfigs` has no entry for this type. Max health and lifetime then fall back
     * to the inherited value and the global config.
     */
    val turretConfig: TurretConfig?
        get() = TurretConfigs.forType(type)

    override fun getMaxHealth(): Float {
        // A configured max health overrides the inherited one.
        turretConfig?.maxHealth?.get()?.let { return it.toFloat() }
        return super.getMaxHealth()
    }

    /**
     * Per-type lifetime: a kind that sets its own lifetime wins, otherwise (a negative value) the global sentry
     * lifetime config applies. A lifetime of zero or less never expires.
     */
    protected fun lifetimeExpired(): Boolean {
        // A missing config counts as -1, which means "use the global lifetime".
        val own = turretConfig?.lifetimeTicks?.get() ?: -1
        val ticks = if (own < 0) HelldiversConfig.effectiveSentryLifetimeTicks() else own
        // With own = 600, the pod expires once activeTicks reaches 600. With own = -1, the global
        // value decides. With own = 0, this is never true.
        return ticks > 0 && activeTicks >= ticks
    }

    /**
     * Out-of-range ordinals are clamped, so a bad value reads as SPENT instead of throwing.
     */
    var phase: Phase
        get() = Phase.entries[entityData.get(DATA_PHASE).coerceIn(0, Phase.entries.lastIndex)]
        private set(value) {
            entityData.set(DATA_PHASE, value.ordinal)
        }

    /**
     * Clients read the synced age, while the server reads its own counter, which is the fresher
     * value.
     */
    val phaseAge: Int
        get() = if (level().isClientSide) entityData.get(DATA_PHASE_AGE) else phaseTicks

    val phaseStartTime: Long
        get() = entityData.get(DATA_PHASE_START)
    val braking: Boolean
        get() = entityData.get(DATA_BRAKING)

    /**
     * On the server the age is derived from the synced start time. For example, a start of 100 at
     * game time 130 gives 30, and it never goes below 0.
     */
    val brakeAge: Int
        get() = if (level().isClientSide) {
            entityData.get(DATA_BRAKE_AGE)
        } else {
            (level().gameTime - entityData.get(DATA_BRAKE_START)).coerceAtLeast(0L).toInt()
        }

    /**
     * Set by `markFired`. The server tick clears it once more than 4 ticks pass without a shot, or
     * when the pod leaves ACTIVE.
     */
    val firingRecently: Boolean
        get() = entityData.get(DATA_FIRING)

    val capReleased: Boolean
        get() = entityData.get(DATA_CAP_RELEASED)

    /**
     * Changes on every shot, unlike the boolean flag, which can stay true across back-to-back
     * shots.
     */
    val shotSerial: Int
        get() = entityData.get(DATA_SHOT_SERIAL)

    /** Synced turret aim yaw. */
    var turretAimYaw: Float
        get() = entityData.get(DATA_TURRET_YAW)
        protected set(value) {
            entityData.set(DATA_TURRET_YAW, value)
        }

    var turretAimPitch: Float
        get() = entityData.get(DATA_TURRET_PITCH)
        protected set(value) {
            entityData.set(DATA_TURRET_PITCH, value)
        }

    /**
     * Tick lengths of the DEPLOYING and RETRACTING phases. They come from the profile and can be
     * overridden per variant.
     */
    open val deployTicks get() = profile.deployTicks
    open val retractTicks get() = profile.retractTicks

    /**
     * Braking window at the end of a scheduled fall, in ticks. `tickScheduledFall` shortens it to
     * duration - 1 when the whole fall is shorter.
     */
    protected open val scheduledBrakingTicks: Int
        get() = SCHEDULED_BRAKE_TICKS

    /** Height above the landing point at which the scheduled fall starts braking. */
    protected open val scheduledBrakingHeight: Double get() = descentBrakeHeight()

    /**
     * Height still to shed during braking, given the remaining fraction of the braking window (`1` at its start,
     * `0` at landing) and the total braking distance.
     */
    protected open fun remainingBrakeDistance(remaining: Double, distance: Double, ticks: Long, approachSpeed: Double): Double {
        // At remaining = 1 this gives the full distance (0.28 + 0.72). At 0.5 it gives 0.14 + 0.18
        // = 0.32 of it, so 336 blocks leaves about 107.5. At 0 it gives 0. `ticks` and `approachSpeed`
        // are unused here and left to overrides.
        return distance * (0.28 * remaining + 0.72 * (remaining * remaining))
    }

    /** True while a scheduled fall is set. */
    val scheduledFlight get() = entityData.get(DATA_ARRIVAL) >= 0L

    /** Game-time tick the scheduled fall lands at. */
    val impactDeadline get() = entityData.get(DATA_ARRIVAL)

    /** The Y a scheduled fall lands the pod at. */
    val landingY get() = entityData.get(DATA_REST_Y).toDouble()


    /** Start a scheduled descent that lands at [surfaceY] and completes at [arrivalGameTime]. */
    fun scheduleArrival(surfaceY: Double, arrivalGameTime: Long) {
        // The rest Y sinks the pod by the burial depth and then raises it by the pod height. For
        // example, surface 64, depth 1 and height 2 give 65.
        restY = surfaceY - HelldiversConfig.effectiveBurialDepth() + profile.podHeight
        entityData.set(DATA_REST_Y, restY.toFloat())
        // The fall starts from the current Y, so callers must place the entity before scheduling.
        scheduledStartY = y
        scheduledLaunch = level().gameTime
        // Clamped to at least one tick after launch so the fall duration is never zero.
        scheduledArrival = arrivalGameTime.coerceAtLeast(scheduledLaunch + 1L)
        // Publishes the schedule so clients can evaluate the same curve.
        syncFlight()
    }

    /** Moves the landing point onto a new surface Y without rescheduling the fall. */
    protected fun retargetSurface(surfaceY: Double) {
        // Launch, arrival and start stay unchanged. `scheduledHeight` reads the synced rest Y, so
        // only the curve's end point moves.
        restY = surfaceY - HelldiversConfig.effectiveBurialDepth() + profile.podHeight
        entityData.set(DATA_REST_Y, restY.toFloat())
    }

    /**
     * The brake distance is a snapshot of `scheduledBrakingHeight` taken when this is called, so
     * later config changes do not reach a flight already synced.
     */
    private fun syncFlight() {
        entityData.set(DATA_LAUNCH, scheduledLaunch)
        entityData.set(DATA_ARRIVAL, scheduledArrival)
        entityData.set(DATA_START_Y, scheduledStartY.toFloat())
        entityData.set(DATA_BRAKE_DISTANCE, scheduledBrakingHeight.toFloat())
    }

    /** Height on the scheduled flight curve at a fractional game time. */
    fun scheduledHeight(gameTime: Double) = HellpodFlight.height(
        gameTime, entityData.get(DATA_LAUNCH), impactDeadline, entityData.get(DATA_START_Y), landingY,
        entityData.get(DATA_BRAKE_DISTANCE), scheduledBrakingTicks,
        ::remainingBrakeDistance,
    )

    /**
     * Game time of the last `markFired`. It is only compared against the current time to clear the
     * firing flag.
     */
    private var lastShotTick = -100L
    /**
     * NaN until `scheduleArrival`, `retargetSurface`, `ensureRestY` or a load sets it. Clients
     * skip positioning while the synced copy is NaN.
     */
    private var restY = Double.NaN

    /** Game time the current phase started at; `-1` until the server dates it. */
    private var phaseStartedAt = -1L
    /**
     * Server copies of the schedule; -1 means no scheduled fall yet. `syncFlight` mirrors them
     * into entity data.
     */
    private var scheduledLaunch = -1L
    private var scheduledArrival = -1L
    private var scheduledStartY = 0.0
    /**
     * Client-only: the height set on the previous client tick, used as the interpolation origin.
     */
    private var previousFlightY = Double.NaN

    /** Remembers on the client that the pod was falling, so the landing shake fires once on impact. */
    private var clientWasFalling = false

    companion object {
        /**
         * Added on top of the spawn height when a default fall places the pod.
         */
        const val ORIGIN_ABOVE_BOTTOM = 5.5456

        const val IGNITE_TICKS = 9
        /**
         * Length in ticks of the default fall that `tickFalling` schedules when none was set.
         */
        const val FALL_TICKS = 95

        const val SCHEDULED_BRAKE_TICKS = 44

        /**
         * Ticks a DONE pod stays before it is discarded. A SPENT pod stays 8 ticks longer.
         */
        const val CLOSED_LINGER_TICKS = 200

        /** Extra ticks a spent pod lingers beyond [CLOSED_LINGER_TICKS] before it is discarded. */
        const val DESTROY_CLOSE_TICKS = 8

        /**
         * Every accessor is registered against this base class in this fixed order, so all
         * subclasses share these ids. `defineSynchedData` must give each one a default.
         */
        private val DATA_PHASE: EntityDataAccessor<Int> = data(EntityDataSerializers.INT)
        private val DATA_PHASE_START: EntityDataAccessor<Long> = data(EntityDataSerializers.LONG)
        private val DATA_BRAKING: EntityDataAccessor<Boolean> = data(EntityDataSerializers.BOOLEAN)
        private val DATA_BRAKE_START: EntityDataAccessor<Long> = data(EntityDataSerializers.LONG)
        private val DATA_FIRING: EntityDataAccessor<Boolean> = data(EntityDataSerializers.BOOLEAN)
        private val DATA_SHOT_SERIAL: EntityDataAccessor<Int> = data(EntityDataSerializers.INT)
        private val DATA_TURRET_YAW: EntityDataAccessor<Float> = data(EntityDataSerializers.FLOAT)
        private val DATA_TURRET_PITCH: EntityDataAccessor<Float> = data(EntityDataSerializers.FLOAT)
        private val DATA_PHASE_AGE: EntityDataAccessor<Int> = data(EntityDataSerializers.INT)
        private val DATA_BRAKE_AGE: EntityDataAccessor<Int> = data(EntityDataSerializers.INT)
        private val DATA_CAP_RELEASED: EntityDataAccessor<Boolean> = data(EntityDataSerializers.BOOLEAN)
        private val DATA_REST_Y: EntityDataAccessor<Float> = data(EntityDataSerializers.FLOAT)
        private val DATA_LAUNCH: EntityDataAccessor<Long> = data(EntityDataSerializers.LONG)
        private val DATA_ARRIVAL: EntityDataAccessor<Long> = data(EntityDataSerializers.LONG)
        private val DATA_START_Y: EntityDataAccessor<Float> = data(EntityDataSerializers.FLOAT)
        private val DATA_BRAKE_DISTANCE: EntityDataAccessor<Float> = data(EntityDataSerializers.FLOAT)

        /** Spawn height above the surface from the config, never below 720. */
        fun descentSpawnHeight(): Int = max(720, HelldiversConfig.spawnHeight.get())
        /**
         * Same floor rule as the spawn height, with a minimum of 336 blocks.
         */
        fun descentBrakeHeight(): Double = max(336.0, HelldiversConfig.brakeHeight.get())

        private fun <T : Any> data(serializer: EntityDataSerializer<T>): EntityDataAccessor<T> {
            return SynchedEntityData.defineId(AbstractHellpodEntity::class.java, serializer)
        }
    }

    /** Position is driven by the scheduled flight and the rest anchor, never by physics movement. */
    override fun move(type: MoverType, movement: Vec3) {}

    /** A falling pod stays visible from much farther away than the stock cull distance. */
    override fun shouldRenderAtSqrDistance(distance: Double): Boolean {
        // Compares squared distances, so a falling pod is drawn up to 1024 blocks away.
        return if (phase == Phase.FALLING) distance < 1024.0 * 1024.0 else super.shouldRenderAtSqrDistance(distance)
    }

    override fun getDimensions(pose: Pose): EntityDimensions {
        // Once closed, the pod only keeps a flat footprint.
        if (phase == Phase.DONE || phase == Phase.SPENT) {
            // A flat box 2.65 wide and 0.13 tall.
            return EntityDimensions.scalable(2.65f, 0.13f)
        }
        return super.getDimensions(pose)
    }

    override fun onSyncedDataUpdated(key: EntityDataAccessor<*>) {
        super.onSyncedDataUpdated(key)
        if (key == DATA_PHASE) {
            // Phase changes can switch between the full and the flat hitbox, so dimensions are
            // recomputed on every phase update.
            refreshDimensions()
            if (level().isClientSide) {
                // The shake needs the client to have seen FALLING earlier. A client that first
                // sees the pod after landing gets no shake, and resetting the flag keeps the shake
                // from firing twice.
                if (phase == Phase.IMPACT && clientWasFalling) {
                    HellpodLandingShake.impact(this)
                    clientWasFalling = false
                }
                onClientPhaseChanged(phase)
            }
        }
    }

    override fun handleClientSync() {
        // While a fall is scheduled, the client tick places the pod from the curve, so the
        // inherited sync is skipped.
        if (!scheduledFlight) super.handleClientSync()
    }

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        super.defineSynchedData(builder)
        // Defaults: FALLING, no schedule (arrival -1), and an unknown rest Y (NaN). The brake
        // distance stays at 12 until `syncFlight` runs.
        builder.define(DATA_PHASE, Phase.FALLING.ordinal)
        builder.define(DATA_PHASE_START, 0L)
        builder.define(DATA_BRAKING, false)
        builder.define(DATA_BRAKE_START, 0L)
        builder.define(DATA_FIRING, false)
        builder.define(DATA_SHOT_SERIAL, 0)
        builder.define(DATA_TURRET_YAW, 0f)
        builder.define(DATA_TURRET_PITCH, 0f)
        builder.define(DATA_PHASE_AGE, 0)
        builder.define(DATA_BRAKE_AGE, 0)
        builder.define(DATA_CAP_RELEASED, false)
        builder.define(DATA_REST_Y, Float.NaN)
        builder.define(DATA_LAUNCH, -1L)
        builder.define(DATA_ARRIVAL, -1L)
        builder.define(DATA_START_Y, 0f)
        builder.define(DATA_BRAKE_DISTANCE, 12f)
    }

    /** Per-variant aiming; no-op by default. */
    open fun autoAim() {}

    /** Marks the emplacement as having just fired. */
    protected fun markFired() {
        lastShotTick = level().gameTime
        entityData.set(DATA_FIRING, true)
        // The counter only ever increments; clients can compare it between ticks to spot each new
        // shot.
        entityData.set(DATA_SHOT_SERIAL, entityData.get(DATA_SHOT_SERIAL) + 1)
    }

    override fun tick() {
        // Captured before `super.tick()` moves anything. On the client it prefers the last curve
        // height so interpolation starts where the pod was last drawn.
        val previousY = if (level().isClientSide && !previousFlightY.isNaN()) previousFlightY else y
        setNoGravity(true)
        // Collisions stay off only while falling. This is refreshed every tick because the phase
        // can change from sync or load.
        noPhysics = phase == Phase.FALLING
        super.tick()

        if (level().isClientSide) {
            if (phase == Phase.FALLING) clientWasFalling = true
            val syncedRestY = entityData.get(DATA_REST_Y).toDouble()
            // Positioning needs a known rest Y, and either a synced schedule or a landed phase.
            if (!syncedRestY.isNaN() && (scheduledFlight || phase != Phase.FALLING)) {
                val gameTime = level().gameTime.toDouble()
                // Sampling time never runs backwards, so the drawn pod never climbs back up the
                // curve after a game-time correction.
                flightSampleTime = if (flightSampleTime.isNaN()) gameTime else max(gameTime, flightSampleTime)
                val height = if (phase == Phase.FALLING) scheduledHeight(flightSampleTime) else syncedRestY
                setPos(x, height, z)
                // Interpolate from the previously rendered flight height while falling, hold still once landed.
                yo = if (phase == Phase.FALLING) previousY else syncedRestY
                previousFlightY = height
                // Motion is cleared so no inherited movement adds to the curve position.
                deltaMovement = Vec3.ZERO
            }
            tickClient()
            WeaponLighting.tick(this)
            HellpodAnimations.tick(this)
            // The client stops here; phase logic and timers run only on the server.
            return
        }

        // A freshly constructed pod has no start time, so the first tick back-dates it from the
        // current phase tick count.
        if (phaseStartedAt < 0) {
            phaseStartedAt = level().gameTime - phaseTicks
            entityData.set(DATA_PHASE_START, phaseStartedAt)
        }
        setActive(phase == Phase.ACTIVE)
        // Covers pods that never had a schedule or a saved rest Y, such as ones spawned without
        // `scheduleArrival`.
        ensureRestY()
        phaseTicks++
        entityData.set(DATA_PHASE_AGE, phaseTicks)
        // Republishes the server-computed brake age so clients can read it without the start time.
        if (braking) entityData.set(DATA_BRAKE_AGE, brakeAge)
        // For example, a shot at tick 100 keeps the flag through 104, and it is cleared at 105.
        if (firingRecently && (phase != Phase.ACTIVE || level().gameTime - lastShotTick > 4L)) {
            entityData.set(DATA_FIRING, false)
        }

        // Once landed, pin the pod to its rest height.
        if (phase != Phase.FALLING) {
            deltaMovement = Vec3.ZERO
            // Snaps back whenever anything moved the pod off its rest height.
            if (y != restY) setPos(x, restY, z)
        }

        when (phase) {
            Phase.FALLING -> tickFalling()
            // IMPACT lasts a fixed 10 ticks before deployment.
            Phase.IMPACT -> if (phaseTicks >= 10) enterPhase(Phase.DEPLOYING)
            Phase.DEPLOYING -> {
                // Retried every tick, because `releaseCap` can fail and leave the latch unset.
                releaseCap()
                if (phaseTicks >= deployTicks) enterPhase(Phase.ACTIVE)
            }

            Phase.ACTIVE -> {
                activeTicks++
                tickActive()
                // Both the variant's auto-retract switch and its retraction predicate must agree.
                if (automaticRetractionEnabled() && shouldRetract()) enterPhase(Phase.RETRACTING)
            }

            Phase.RETRACTING -> if (phaseTicks >= retractTicks) enterPhase(Phase.DONE)
            // Closed pods linger for a while before they are removed.
            Phase.DONE -> if (phaseTicks >= CLOSED_LINGER_TICKS) discard()
            // No timer here; a destroyed pod stays until something else removes it.
            Phase.DESTROYED -> Unit
            Phase.SPENT -> if (phaseTicks >= CLOSED_LINGER_TICKS + DESTROY_CLOSE_TICKS) discard()
        }
    }

    private fun ensureRestY() {
        if (!restY.isNaN()) return
        // The surface is the top motion-blocking, non-leaf block at the pod's column.
        val blockY = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ)
        restY = blockY - HelldiversConfig.effectiveBurialDepth() + profile.podHeight
        entityData.set(DATA_REST_Y, restY.toFloat())
    }

    private fun tickFalling() {
        // Without a scheduled arrival, start the default fall from the configured spawn height above the surface.
        noPhysics = true
        // No arrival means no schedule. The surface Y is recovered by inverting the rest-Y
        // formula, the pod is lifted to spawn height plus the origin offset, and landing is
        // scheduled 95 ticks out.
        if (scheduledArrival < 0L) {
            val blockY = restY + HelldiversConfig.effectiveBurialDepth() - profile.podHeight
            setPos(x, blockY + descentSpawnHeight() + ORIGIN_ABOVE_BOTTOM, z)
            scheduleArrival(blockY, level().gameTime + FALL_TICKS)
        }
        tickScheduledFall()
    }

    private fun tickScheduledFall() {
        // For example, a 95-tick fall brakes for min(44, 94) = 44 ticks and cruises for 51. A
        // 20-tick fall brakes 19 and cruises 1. A 1-tick fall brakes 1 and cruises 0.
        val duration = (scheduledArrival - scheduledLaunch).coerceAtLeast(1L)
        val t = (level().gameTime - scheduledLaunch).coerceIn(0L, duration)
        val brakeTicks = minOf(scheduledBrakingTicks.toLong(), max(1L, duration - 1L))
        val cruiseTicks = duration - brakeTicks
        // Latched once, with the game time it began, which `brakeAge` measures from.
        if (t >= cruiseTicks && !braking) {
            entityData.set(DATA_BRAKING, true)
            entityData.set(DATA_BRAKE_START, level().gameTime)
        }
        deltaMovement = Vec3.ZERO
        // At the deadline the pod lands exactly on `restY` instead of on the last curve sample.
        setPos(x, if (t >= duration) restY else scheduledHeight(level().gameTime.toDouble()), z)
        if (t >= duration) {
            noPhysics = false
            // Passes the surface Y, recovered from `restY`, rather than the pod's own height.
            HellpodImpact.apply(this, restY + HelldiversConfig.effectiveBurialDepth() - profile.podHeight)
            onImpact()
            // `onImpact` runs before the phase changes, so the pod is still FALLING during the
            // hook.
            enterPhase(Phase.IMPACT)
        }
    }

    /**
     * Server-only cloud burst at the landing spot; on a client level the cast fails and nothing is
     * sent.
     */
    protected open fun onImpact() {
        (level() as? ServerLevel)?.sendParticles(
            ParticleTypes.CLOUD, x, y + 0.05, z, 32, 0.8, 0.12, 0.8, 0.04,
        )
    }

    /** Runs once when the pod enters [Phase.ACTIVE]. */
    protected open fun onActivated() {}

    /** Runs when the pod starts retracting, is destroyed or is spent. */
    protected open fun onRetracting() {}

    /** Server-side per-tick work while [Phase.ACTIVE]. */
    protected open fun tickActive() {}

    /** Client-side per-tick work. */
    protected open fun tickClient() {}

    /** Fires on the client whenever the synced [phase] changes. */
    protected open fun onClientPhaseChanged(next: Phase) {}

    /** Whether this variant retracts on its own; follows the auto-retract config by default. */
    protected open fun automaticRetractionEnabled(): Boolean = HelldiversConfig.autoRetract.get()

    /** Retraction predicate checked every tick while [Phase.ACTIVE]; defaults to the lifetime check. */
    protected open fun shouldRetract(): Boolean = lifetimeExpired()

    private fun releaseCap() {
        // The latch is synced and saved, so a pod releases at most one cap across ticks and
        // reloads.
        if (capReleased) return
        // A failed spawn leaves the flag unset, so it is retried next tick.
        val cap = ModEntities.HELLPOD_CAP.get().create(level()) ?: return
        cap.ejectFrom(this)
        // Latch only once the cap has actually been added to the level.
        if (level().addFreshEntity(cap)) entityData.set(DATA_CAP_RELEASED, true)
    }

    /**
     * Every transition resets the phase counter and dates the new phase, so `phaseAge` and
     * `phaseStartTime` agree on server and client.
     */
    protected fun enterPhase(next: Phase) {
        phase = next
        phaseTicks = 0
        entityData.set(DATA_PHASE_AGE, 0)
        phaseStartedAt = level().gameTime
        entityData.set(DATA_PHASE_START, phaseStartedAt)
        setActive(next == Phase.ACTIVE)
        // Releases on the transition tick; the DEPLOYING branch of `tick` retries if this attempt
        // fails.
        if (next == Phase.DEPLOYING) releaseCap()
        if (next == Phase.ACTIVE) {
            // Lifetime is counted from each entry into ACTIVE.
            activeTicks = 0
            onActivated()
        }
        if (next == Phase.RETRACTING || next == Phase.DESTROYED || next == Phase.SPENT) {
            // Clears the firing flag so clients stop firing effects as soon as the pod leaves
            // service.
            entityData.set(DATA_FIRING, false)
            onRetracting()
        }
    }

    // ── Persistence ──
    override fun addAdditionalSaveData(tag: CompoundTag) {
        // An unknown rest Y is not written, and loading then leaves it NaN for `ensureRestY` to
        // recompute.
        super.addAdditionalSaveData(tag)
        tag.putInt("HellpodPhase", phase.ordinal)
        tag.putInt("HellpodPhaseTicks", phaseTicks)
        tag.putInt("HellpodActiveTicks", activeTicks)
        tag.putBoolean("HellpodBraking", braking)
        // Stored as an age rather than an absolute tick, so it stays valid if the game time
        // differs on load.
        tag.putInt("HellpodBrakeAge", brakeAge)
        tag.putInt("HellpodShotSerial", shotSerial)
        tag.putBoolean("HellpodCapReleased", capReleased)
        tag.putLong("ScheduledLaunch", scheduledLaunch)
        tag.putLong("ScheduledArrival", scheduledArrival)
        tag.putDouble("ScheduledStartY", scheduledStartY)
        if (!restY.isNaN()) tag.putDouble("HellpodRestY", restY)
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        super.readAdditionalSaveData(tag)
        // Missing keys mean no schedule, which sends a FALLING pod down the default-fall path.
        scheduledLaunch = if (tag.contains("ScheduledLaunch")) tag.getLong("ScheduledLaunch") else -1L
        scheduledArrival = if (tag.contains("ScheduledArrival")) tag.getLong("ScheduledArrival") else -1L
        scheduledStartY = tag.getDouble("ScheduledStartY")
        // Republishes the schedule, with the brake distance taken from the current
        // `scheduledBrakingHeight`.
        syncFlight()
        // Falls back to the older namespaced keys when the current ones are missing.

        val phaseKey = if (tag.contains("HellpodPhase")) "HellpodPhase" else "sbw_helldiver:phase"
        val ticksKey = if (tag.contains("HellpodPhaseTicks")) "HellpodPhaseTicks" else "sbw_helldiver:phase_ticks"
        // Clamped the same way as the synced getter, so a corrupt value loads as SPENT.
        phase = Phase.entries[tag.getInt(phaseKey).coerceIn(0, Phase.entries.lastIndex)]
        phaseTicks = tag.getInt(ticksKey)
        entityData.set(DATA_PHASE_AGE, phaseTicks)
        activeTicks = tag.getInt("HellpodActiveTicks")
        // Back-date the phase start from the restored tick count.
        phaseStartedAt = level().gameTime - phaseTicks
        entityData.set(DATA_PHASE_START, phaseStartedAt)
        entityData.set(DATA_BRAKING, tag.getBoolean("HellpodBraking"))
        // The brake start is rebuilt as "now minus saved age", so braking continues where it left
        // off.
        entityData.set(DATA_BRAKE_START, level().gameTime - tag.getInt("HellpodBrakeAge"))
        entityData.set(DATA_BRAKE_AGE, tag.getInt("HellpodBrakeAge"))
        entityData.set(DATA_SHOT_SERIAL, tag.getInt("HellpodShotSerial"))
        // Saves without the flag infer it from the phase, so a deployed pod never releases a second cap.
        entityData.set(DATA_CAP_RELEASED,
            if (tag.contains("HellpodCapReleased")) tag.getBoolean("HellpodCapReleased") else phase.ordinal >= Phase.DEPLOYING.ordinal)
        if (tag.contains("HellpodRestY")) restY = tag.getDouble("HellpodRestY")
        else if (tag.contains("sbw_helldiver:rest_y")) restY = tag.getDouble("sbw_helldiver:rest_y")
        // If neither key exists, this publishes NaN. Clients then skip positioning until the
        // server's `ensureRestY` fills it in.
        entityData.set(DATA_REST_Y, restY.toFloat())
        // Loaded pods get the same collision rule that `tick` applies.
        noPhysics = phase == Phase.FALLING
    }
}
