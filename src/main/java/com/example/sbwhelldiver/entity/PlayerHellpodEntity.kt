/*
 * Carries one player from high above a landing point down to it on a fixed fall schedule, and lets
 * the rider steer sideways on the way down. launch spawns the pod above the landing point,
 * schedules its arrival, teleports the player in and mounts them. On each server tick, steer first
 * applies the latest input stored by acceptSteering, then the base tick runs, then the rider is
 * held still. Horizontal position reaches clients as two synced longs holding raw double bits,
 * which tickClient reads back. release moves riders to exit when the pod activates, when it is
 * removed other than by unloading, or when its rider has been missing too long.
 */
package com.example.sbwhelldiver.entity

import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.util.Mth
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

class PlayerHellpodEntity(type: EntityType<*>, level: Level) : AbstractHellpodEntity(type, level) {
    companion object {
        const val PLAYER_FALL_TICKS = 131
        const val JET_START_TICKS = 6

        // Horizontal target position synced to clients as raw double bits.
        private val TARGET_X =
            SynchedEntityData.defineId(PlayerHellpodEntity::class.java, EntityDataSerializers.LONG)

        private val TARGET_Z =
            SynchedEntityData.defineId(PlayerHellpodEntity::class.java, EntityDataSerializers.LONG)

        /**
         * True only when the point is inside the vertical build range with room left above it,
         * inside the world border, on a block whose top face is sturdy, free of fluid, and the
         * player's standing box fits there without collision.
         */
        fun safeLanding(l: ServerLevel, p: Player, at: Vec3): Boolean {
            val feet = BlockPos.containing(at)
            return at.y >= l.minBuildHeight + 1 &&
                at.y < l.maxBuildHeight - 2 &&
                l.worldBorder.isWithinBounds(feet) &&
                l.getBlockState(feet.below()).isFaceSturdy(l, feet.below(), Direction.UP) &&
                l.getFluidState(feet).isEmpty &&
                l.noCollision(
                    p,
                    p.getDimensions(Pose.STANDING).makeBoundingBox(at)
                )
        }
    }

    /**
     * Only this player passes canAddPassenger, and it is saved as DropPlayer.
     */
    var occupant: UUID? = null
        private set

    /**
     * Where release puts the rider and where dismounting sends them. It starts at the landing
     * point and steer moves it.
     */
    private var exit = Vec3.ZERO
    private var released = false
    /**
     * Consecutive server ticks with an occupant set but nobody riding; reset to 0 while the player
     * rides.
     */
    private var missingTicks = 0
    private var launchPoint = Vec3.ZERO
    private var steerForward = 0.0f
    private var steerLeft = 0.0f
    /**
     * Game time of the last accepted input. Starting at -100 keeps steer idle until real input
     * arrives, because the age check needs 5 ticks or less.
     */
    private var inputAt = -100L
    /**
     * True only while release runs, so that ejectPassengers works on the server.
     */
    var releasing = false
        private set
    /**
     * Client-only cache used by visualPhaseAge to count phase age from local ticks.
     */
    private var visualPhase: Phase? = null
    private var visualPhaseTick = 0
    private var visualPhaseOffset = 0.0

    override val scheduledBrakingTicks get() = 68
    /**
     * The braking height is never below 500 blocks.
     */
    override val scheduledBrakingHeight get() = descentBrakeHeight().coerceAtLeast(500.0)

    /**
     * Sum of a linear part and a power curve: remaining 1 gives distance and 0 gives 0. Example:
     * distance 500, ticks 68, approachSpeed 20 gives terminal 5, tail 340 and exponent 1020/160 =
     * 6.375. Remaining 0.5 then gives 170 + 160×0.5^6.375 ≈ 171.9.
     */
    override fun remainingBrakeDistance(
        remaining: Double,
        distance: Double,
        ticks: Long,
        approachSpeed: Double
    ): Double {
        // Capped at 5 and at 70% of the average speed.
        val terminal = minOf(5.0, distance / ticks * 0.7)
        val tail = terminal * ticks
        val exponent = (
            ((max(approachSpeed, distance / ticks) - terminal) * ticks) /
                (distance - tail).coerceAtLeast(0.001)
        ).coerceAtLeast(1.0)
        return (tail * remaining) + ((distance - tail) * remaining.pow(exponent))
    }

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        super.defineSynchedData(builder)
        builder.define(TARGET_X, 0L)
        builder.define(TARGET_Z, 0L)
    }

    /**
     * Clients take x and z from the synced target and keep their own y.
     */
    override fun tickClient() {
        val tx = Double.fromBits(entityData.get(TARGET_X))
        val tz = Double.fromBits(entityData.get(TARGET_Z))
        setPos(tx, y, tz)
    }

    /**
     * Ignored unless the sender rides this pod while it is FALLING and both values are finite and
     * within ±1.01.
     */
    fun acceptSteering(player: ServerPlayer, forward: Float, left: Float) {
        if (player.vehicle !== this ||
            phase != Phase.FALLING ||
            !forward.isFinite() ||
            !left.isFinite() ||
            abs(forward) > 1.01f ||
            abs(left) > 1.01f
        ) {
            return
        }
        steerForward = forward
        steerLeft = left
        inputAt = level().gameTime
    }

    private fun steer() {
        val l = level() as? ServerLevel ?: return
        // Skips steering when the input is more than 5 ticks old or the pod is less than 6 blocks
        // above landingY.
        if (phase != Phase.FALLING ||
            l.gameTime - inputAt > 5 ||
            y - landingY < 6
        ) {
            return
        }
        // The second vector (forward.z, 0, -forward.x) is perpendicular to the facing, so left
        // adds a sideways move.
        val forward = Vec3.directionFromRotation(0f, yRot)
        var move = forward
            .scale(steerForward.toDouble())
            .add(Vec3(forward.z, 0.0, -forward.x).scale(steerLeft.toDouble()))
        if (move.lengthSqr() < 1.0E-3) {
            return
        }
        // Caps the step at 0.45 blocks per tick; full forward plus full left has length about
        // 1.414 and is scaled down to 0.45.
        move = move.scale(0.45 / max(1.0, move.length()))
        val next = Vec3(x + move.x, 0.0, z + move.z)
        // 2304 is 48 squared, so the pod never drifts more than 48 blocks horizontally from
        // launchPoint.
        if (next.subtract(launchPoint).multiply(1.0, 0.0, 1.0).lengthSqr() > 2304.0) {
            return
        }
        // Loads the chunk first so the heightmap read below reflects its real terrain.
        l.getChunk(BlockPos.containing(next.x, exit.y, next.z))
        val ground = l.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            kotlin.math.floor(next.x).toInt(),
            kotlin.math.floor(next.z).toInt()
        ).toDouble()
        val player = passengers.firstOrNull() as? Player ?: return
        val target = Vec3(next.x, ground, next.z)
        // Rejects the move when the ground is within 4 blocks below the pod, the spot is unsafe,
        // or PlayerDrops reports it reserved.
        if (ground >= y - 4.0 ||
            !safeLanding(l, player, target) ||
            PlayerDrops.reserved(l, target)
        ) {
            return
        }
        // Any other live pod within 3 blocks horizontally, across 1500 vertically, blocks the
        // move.
        val others = l.getEntitiesOfClass(
            PlayerHellpodEntity::class.java,
            AABB(target, target).inflate(3.0, 1500.0, 3.0)
        ) { it !== this && !it.isRemoved }
        if (others.isNotEmpty()) {
            return
        }
        // On success, exit, surface target, position and synced target all change together.
        exit = target
        retargetSurface(ground)
        setPos(next.x, y, next.z)
        entityData.set(TARGET_X, x.toRawBits())
        entityData.set(TARGET_Z, z.toRawBits())
    }

    /**
     * Returns false off the server, when the pod cannot be added, when the player ends up in
     * another level, or when mounting fails. In the last case the player is put just above the
     * landing point.
     */
    fun launch(player: ServerPlayer, landing: Vec3): Boolean {
        val l = level() as? ServerLevel ?: return false
        occupant = player.uuid
        exit = landing
        launchPoint = landing
        entityData.set(TARGET_X, landing.x.toRawBits())
        entityData.set(TARGET_Z, landing.z.toRawBits())
        yRot = player.yRot
        yRotO = yRot
        // Spawns at least 1500 blocks above the landing point and schedules arrival
        // PLAYER_FALL_TICKS later.
        val high = landing.y + descentSpawnHeight().coerceAtLeast(1500)
        setPos(landing.x, high + ORIGIN_ABOVE_BOTTOM, landing.z)
        scheduleArrival(landing.y, l.gameTime + PLAYER_FALL_TICKS)
        if (!l.addFreshEntity(this)) {
            return false
        }
        player.stopRiding()
        // 4.25 below the pod matches riderPosition with zero lift.
        player.teleportTo(l, x, y - 4.25, z, player.yRot, 0.0f)
        if (player.level() !== l) {
            return false
        }
        player.fallDistance = 0.0f
        player.deltaMovement = Vec3.ZERO
        if (player.startRiding(this, true)) {
            return true
        }
        player.teleportTo(l, landing.x, landing.y + 0.35, landing.z, player.yRot, 0.0f)
        return false
    }

    override fun canAddPassenger(passenger: Entity) =
        passengers.isEmpty() &&
            passenger is Player &&
            passenger.uuid == occupant &&
            !released

    override fun shouldRiderSit() = false

    /**
     * On clients during FALLING, height comes from the fall schedule at the sampled flight clock,
     * one tick back plus partial, while x and z are interpolated.
     */
    fun visualOrigin(partial: Float): Vec3 {
        if (!level().isClientSide || phase != Phase.FALLING) {
            return getPosition(partial)
        }
        val clock = if (flightSampleTime.isNaN()) {
            level().gameTime.toDouble()
        } else {
            flightSampleTime
        }
        return Vec3(
            Mth.lerp(partial.toDouble(), xOld, x),
            scheduledHeight(clock - 1 + partial),
            Mth.lerp(partial.toDouble(), zOld, z)
        )
    }

    /**
     * On the server, passengers only leave while release is running; other eject calls do nothing.
     */
    override fun ejectPassengers() {
        if (level().isClientSide || releasing) {
            super.ejectPassengers()
        }
    }

    override fun interact(p: Player, hand: InteractionHand) = InteractionResult.PASS

    override fun hurt(source: DamageSource, amount: Float) = false

    override fun automaticRetractionEnabled() = true

    override fun shouldRetract(): Boolean =
        released && activeTicks >= 60

    /**
     * Example: a phase first seen at tickCount 200, having started 10 game ticks earlier, gives 10
     * + 203 − 200 − 1 + 0.5 = 12.5 at tickCount 203 with partial 0.5.
     */
    fun visualPhaseAge(partial: Float): Double {
        if (!level().isClientSide) {
            return phaseAge + partial.toDouble()
        }
        if (visualPhase != phase) {
            visualPhase = phase
            visualPhaseTick = tickCount
            visualPhaseOffset = (
                level().gameTime - phaseStartTime
                ).coerceAtLeast(0L).toDouble()
        }
        return (visualPhaseOffset + tickCount - visualPhaseTick - 1 + partial).coerceAtLeast(0.0)
    }

    fun riderPosition(partial: Float = 1.0f): Vec3 {
        val lift = when (phase) {
            // The lift goes from 0 to 1 between phase ages 9 and 21; at age 15 it is 0.5, an
            // offset of −2.005.
            Phase.DEPLOYING -> ((visualPhaseAge(partial) - 9) / 12.0).coerceIn(0.0, 1.0)
            Phase.ACTIVE -> 1.0
            else -> 0.0
        }
        // The rider hangs 4.25 below the pod origin and rises to 0.24 above it when the lift
        // reaches 1.
        return getPosition(partial).add(0.0, -4.25 + (4.49 * lift), 0.0)
    }

    override fun positionRider(passenger: Entity, move: Entity.MoveFunction) {
        if (!hasPassenger(passenger)) {
            return
        }
        val p = riderPosition()
        move.accept(passenger, p.x, p.y, p.z)
        passenger.fallDistance = 0.0f
        if (passenger is LivingEntity) {
            passenger.yBodyRot = yRot
        }
    }

    override fun getDismountLocationForPassenger(passenger: LivingEntity) = exit

    override fun onActivated() {
        release()
    }

    /**
     * Does nothing on clients. Passengers are unmounted and placed 0.35 above exit.
     */
    fun release() {
        if (level().isClientSide) {
            return
        }
        releasing = true
        for (p in passengers.toList()) {
            p.noPhysics = false
            p.stopRiding()
            p.fallDistance = 0.0f
            p.deltaMovement = Vec3.ZERO
            if (p is ServerPlayer) {
                p.teleportTo(level() as ServerLevel, exit.x, exit.y + 0.35, exit.z, yRot, 0.0f)
                p.connection.resetPosition()
            }
        }
        // Setting released after the loop makes canAddPassenger refuse any later mount.
        released = true
        releasing = false
    }

    override fun tick() {
        if (!level().isClientSide) {
            steer()
        }
        super.tick()
        if (level().isClientSide) {
            return
        }
        val p = passengers.firstOrNull() as? ServerPlayer
        // A rider missing for more than 40 ticks releases and discards the pod.
        if (!released && occupant != null) {
            if (p == null) {
                missingTicks++
                if (missingTicks > 40) {
                    release()
                    discard()
                }
            } else {
                missingTicks = 0
                p.fallDistance = 0.0f
                p.deltaMovement = Vec3.ZERO
                // noPhysics stays on only while riding; release and remove turn it off.
                p.noPhysics = true
            }
        }
    }

    override fun remove(reason: RemovalReason) {
        if (!level().isClientSide) {
            passengers.forEach { it.noPhysics = false }
            // Unloading keeps the rider inside; any other removal releases them.
            if (reason != RemovalReason.UNLOADED_TO_CHUNK &&
                reason != RemovalReason.UNLOADED_WITH_PLAYER
            ) {
                release()
            }
        }
        super.remove(reason)
    }

    override fun addAdditionalSaveData(tag: CompoundTag) {
        super.addAdditionalSaveData(tag)
        occupant?.let { tag.putUUID("DropPlayer", it) }
        tag.putDouble("ExitX", exit.x)
        tag.putDouble("ExitY", exit.y)
        tag.putDouble("ExitZ", exit.z)
        tag.putBoolean("DropReleased", released)
        tag.putDouble("DropLaunchX", launchPoint.x)
        tag.putDouble("DropLaunchZ", launchPoint.z)
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        super.readAdditionalSaveData(tag)
        occupant = if (tag.hasUUID("DropPlayer")) tag.getUUID("DropPlayer") else null
        exit = Vec3(tag.getDouble("ExitX"), tag.getDouble("ExitY"), tag.getDouble("ExitZ"))
        released = tag.getBoolean("DropReleased")
        // Only x and z are saved for launchPoint, so its y comes from exit.
        launchPoint = Vec3(tag.getDouble("DropLaunchX"), exit.y, tag.getDouble("DropLaunchZ"))
        // Resyncs the client target from the loaded position.
        entityData.set(TARGET_X, x.toRawBits())
        entityData.set(TARGET_Z, z.toRawBits())
    }
}
