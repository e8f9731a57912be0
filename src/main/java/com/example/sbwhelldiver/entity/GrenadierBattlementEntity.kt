/*
 * A deployable grenade-launcher emplacement whose body heading is fixed once, synced to clients,
 * saved, and reapplied every tick, while the weapon traverses up to 60 degrees either side of that
 * heading and pitches between -45 and 35. Muzzle, optic and aim positions all come from one
 * rotation chain: pitch around the weapon pivot, then yaw around the traverse pivot placed in the
 * world by the body yaw. On the server, while active and not wrecked, it keeps three bound wall
 * panel entities alive. Repeated explosion damage within one tick is reduced to its increase over
 * what was already applied.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.client.HmgClient
import com.example.sbwhelldiver.init.ModEntities
import org.joml.Matrix4d
import net.minecraft.client.Minecraft
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.DamageTypeTags
import net.minecraft.util.Mth
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin

class GrenadierBattlementEntity(type: EntityType<*>, level: Level): HmgEmplacementEntity(type, level) {

    /**
     * Panel entities owned by this emplacement; only the server fills it, and every path that ends
     * the emplacement or rebuilds the panels discards them first.
     */
    private val panels = mutableListOf<GrenadierWallPanelEntity>()
    /**
     * Starting at Long.MIN_VALUE means the first explosion hit never matches the game time, so the
     * hit map is cleared before use.
     */
    private var explosionTick = Long.MIN_VALUE
    /**
     * Maps an explosion key to the largest damage already applied for it during explosionTick.
     */
    private val explosionHits = mutableMapOf<String, Float>()

    init {
        // Follows the same translate-yaw-offset-pitch chain as muzzlePosition, so the optic model
        // part lines up with the computed barrel.
        positionTransform["GrenadierOptic"] = { partial ->
            val traverse = worldTraversePivot(partial)
            Matrix4d()
                .translate(traverse.x, traverse.y, traverse.z)
                .rotateY(-Math.toRadians(interpolatedYaw(partial).toDouble()))
                .translate(weaponPivot.x, weaponPivot.y - traversePivot.y, weaponPivot.z - traversePivot.z)
                .rotateX(Math.toRadians(interpolatedPitch(partial).toDouble()))
        }
        vectorTransform["GrenadierBore"] = { partial -> boreDirection(partial) }
    }

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        super.defineSynchedData(builder)
        // NaN marks a heading that was never set; every reader checks isFinite and falls back to
        // yRot or the incoming yaw.
        builder.define(DEPLOYMENT_HEADING, Float.NaN)
    }

    /**
     * Non-finite input throws IllegalArgumentException; the value is wrapped to the -180..180
     * range (270 becomes -90), and yRotO is matched so no turn is interpolated.
     */
    fun setDeploymentHeading(yaw: Float) {
        require(yaw.isFinite())
        entityData.set(DEPLOYMENT_HEADING, Mth.wrapDegrees(yaw))
        setYRot(Mth.wrapDegrees(yaw))
        yRotO = yRot
    }

    override fun onSyncedDataUpdated(key: EntityDataAccessor<*>) {
        super.onSyncedDataUpdated(key)
        // Clients snap to the synced heading as soon as it arrives, before the next tick.
        if (key == DEPLOYMENT_HEADING) {
            entityData.get(DEPLOYMENT_HEADING).takeIf { it.isFinite() }?.let {
                yRot = it
                yRotO = it
            }
        }
    }

    override fun lerpTo(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        steps: Int
    ) {
        // Replaces the network yaw with the fixed heading so client interpolation never turns the
        // body.
        super.lerpTo(
            x,
            y,
            z,
            entityData.get(DEPLOYMENT_HEADING).takeIf { it.isFinite() } ?: yaw,
            pitch,
            steps
        )
    }

    override fun addAdditionalSaveData(tag: CompoundTag) {
        super.addAdditionalSaveData(tag)
        // Writes the current yaw when no heading was set, so a saved entity always reloads with a
        // finite heading.
        tag.putFloat(
            DEPLOYMENT_HEADING_TAG,
            entityData.get(DEPLOYMENT_HEADING).takeIf { it.isFinite() } ?: yRot
        )
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        super.readAdditionalSaveData(tag)
        // A missing or non-finite stored value falls back to the yRot that super just read.
        setDeploymentHeading(
            if (tag.contains(DEPLOYMENT_HEADING_TAG)) {
                tag.getFloat(DEPLOYMENT_HEADING_TAG).takeIf { it.isFinite() } ?: yRot
            } else {
                yRot
            }
        )
    }

    override val ergonomics: Double get() = 25.0
    override val mechanicalErgonomics: Double get() = 25.0
    override val needsFirstMountLevelling: Boolean get() = false
    override val immediateGameplayAim: Boolean get() = true
    override val nextBarrel: Int get() = 0
    override val verticalAimKick: Float get() = 0.7f
    override val horizontalAimKick: Double get() = 0.18

    override val weaponPivot: Vec3 get() = Vec3(0.0, 1.3831595625, 0.1192714375)
    private val traversePivot: Vec3 get() = Vec3(0.0, 1.289608, 0.11895225)
    override val operatorOffset: Vec3 get() = Vec3(0.0, 0.0109441256, -0.6459492445)

    /**
     * Rotates traversePivot about Y by the interpolated body yaw and adds it to the position; at
     * yaw 90 the pivot's z of about 0.119 becomes an x of about -0.119.
     */
    private fun worldTraversePivot(partial: Float): Vec3 {
        val bodyYaw = Math.toRadians(getYaw(partial).toDouble())
        return getPosition(partial).add(
            traversePivot.x * cos(bodyYaw) - traversePivot.z * sin(bodyYaw),
            traversePivot.y,
            traversePivot.x * sin(bodyYaw) + traversePivot.z * cos(bodyYaw)
        )
    }

    /**
     * The first muzzle offset is used for every barrel index; it is pitched about X, shifted by
     * the weapon-to-traverse pivot gap, yawed, then added to the world traverse pivot.
     */
    override fun muzzlePosition(barrel: Int, partial: Float): Vec3 {
        val pitch = Math.toRadians(interpolatedPitch(partial).toDouble())
        val yaw = Math.toRadians(interpolatedYaw(partial).toDouble())
        val muzzle = profile.muzzleOffsets.first()
        val local = Vec3(muzzle.x, muzzle.y * cos(pitch) - muzzle.z * sin(pitch), muzzle.y * sin(pitch) + muzzle.z * cos(pitch))
            .add(weaponPivot.subtract(traversePivot))
        return worldTraversePivot(partial).add(
            local.x * cos(yaw) - local.z * sin(yaw),
            local.y,
            local.x * sin(yaw) + local.z * cos(yaw)
        )
    }

    /**
     * The origin is the traverse pivot raised to weapon-pivot height; the remaining z gap between
     * the pivots is passed to HmgAimMath separately.
     */
    override fun aimAnglesAt(point: Vec3): Vec2 {
        val relative = point.subtract(worldTraversePivot(1f).add(0.0, weaponPivot.y - traversePivot.y, 0.0))
        return HmgAimMath.angles(relative, profile.muzzleOffsets.first(), weaponPivot.z - traversePivot.z)
    }

    /**
     * Returns the operator only on the client whose local player is mounted on this emplacement.
     */
    private fun localOperator(): Player? =
        if (level().isClientSide && HmgClient.mounted() === this) operator else null

    override fun interpolatedYaw(partial: Float): Float {
        val player = localOperator()
        return if (player != null) {
            // The view yaw is wrapped relative to the body and clamped; with yRot 170 and view
            // -170 the wrapped difference is 20, giving 190.
            yRot + Mth.wrapDegrees(player.getViewYRot(partial) - yRot).coerceIn(-60.0f, 60.0f)
        } else {
            super.interpolatedYaw(partial)
        }
    }

    override fun interpolatedPitch(partial: Float): Float {
        val player = localOperator()
        return if (player != null) {
            // The clamp matches updateWeaponAim, so the local preview agrees with the server aim.
            player.getViewXRot(partial).coerceIn(-45.0f, 35.0f)
        } else {
            super.interpolatedPitch(partial)
        }
    }

    /**
     * With zero size and no collision or picking, the explicit culling box below and the 256-block
     * render range decide visibility.
     */
    override fun getDimensions(pose: Pose) = EntityDimensions.fixed(0f, 0f)
    override fun canBeCollidedWith() = false
    override fun canCollideWith(other: Entity) = false
    override fun isPickable() = false
    override fun shouldRenderAtSqrDistance(distance: Double) = distance < 256.0 * 256.0
    override fun getBoundingBoxForCulling(): AABB =
        AABB(x - 3.6, y - 0.3, z - 3.6, x + 3.6, y + 2.8, z + 3.6)

    /**
     * True only on the client in first person while the local player is mounted here and aiming.
     */
    fun throughSight() =
        level().isClientSide && Minecraft.getInstance().options.cameraType.isFirstPerson &&
            HmgClient.mounted() === this && HmgClient.aiming()

    fun opticalCameraPosition(partial: Float): Vec3 {
        val pitch = Math.toRadians(interpolatedPitch(partial).toDouble())
        val yaw = Math.toRadians(interpolatedYaw(partial).toDouble())
        // Eye offset of the sight relative to the weapon pivot, rotated exactly like the muzzle.
        val eye = Vec3(-0.00031694, 0.24681094, -0.29422906)
        val local = Vec3(eye.x, eye.y * cos(pitch) - eye.z * sin(pitch), eye.y * sin(pitch) + eye.z * cos(pitch))
            .add(weaponPivot.subtract(traversePivot))
        return worldTraversePivot(partial).add(
            local.x * cos(yaw) - local.z * sin(yaw),
            local.y,
            local.x * sin(yaw) + local.z * cos(yaw)
        )
    }

    override fun getCameraPosition(
        partial: Float,
        player: Player,
        zoom: Boolean,
        isFirstPerson: Boolean
    ): Vec3 {
        // Third person puts the camera 2.75 blocks behind the view yaw and 0.7 up from the
        // operator's eyes; if a block is hit, the camera stops 0.12 short of it, at least 0.05
        // out, so a hit at 1.0 gives 0.88.
        if (!isFirstPerson) {
            val eye = operatorPosition(partial).add(0.0, player.eyeHeight.toDouble(), 0.0)
            val yaw = Math.toRadians(player.getViewYRot(partial).toDouble())
            val offset = Vec3(2.75 * sin(yaw), 0.7, -2.75 * cos(yaw))
            val desired = eye.add(offset)
            val blocked = level().clip(ClipContext(eye, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            return if (blocked.type == HitResult.Type.MISS) desired
            else eye.add(offset.normalize().scale((eye.distanceTo(blocked.location) - 0.12).coerceAtLeast(0.05)))
        }
        return if (!throughSight()) super.getCameraPosition(partial, player, zoom, isFirstPerson)
        else opticalCameraPosition(partial)
    }

    override fun getCameraRotation(
        partial: Float,
        player: Player,
        zoom: Boolean,
        isFirstPerson: Boolean
    ): Vec2 = if (!throughSight()) super.getCameraRotation(partial, player, zoom, isFirstPerson)
    else Vec2(interpolatedYaw(partial), interpolatedPitch(partial))

    /**
     * Panels are discarded before removal so none outlive the emplacement.
     */
    override fun remove(reason: RemovalReason) {
        panels.forEach(GrenadierWallPanelEntity::discard)
        panels.clear()
        super.remove(reason)
    }

    override fun operatorPosition(partial: Float): Vec3 {
        // Uses the current yRot rather than an interpolated yaw, since the body heading stays
        // fixed.
        val yaw = Math.toRadians(yRot.toDouble())
        return getPosition(partial).add(
            operatorOffset.x * cos(yaw) - operatorOffset.z * sin(yaw),
            operatorOffset.y,
            operatorOffset.x * sin(yaw) + operatorOffset.z * cos(yaw)
        )
    }

    override fun updateWeaponAim() {
        // Same clamps as interpolatedYaw and interpolatedPitch: at most 60 degrees from the body
        // heading and pitch from -45 to 35.
        turretAimYaw = yRot + Mth.wrapDegrees(requestedYaw - yRot).coerceIn(-60.0f, 60.0f)
        turretAimPitch = requestedPitch.coerceIn(-45.0f, 35.0f)
    }

    override fun fireRound(server: ServerLevel, player: Player): Boolean {
        // When the grenade cannot be created, fireRound returns false without spawning anything.
        val grenade = ModEntities.GRENADIER_GRENADE.get().create(server) ?: return false
        val dir = firingDirection(0)
        grenade.owner = player
        grenade.setPos(muzzlePosition(0))
        grenade.setCustomGravity(0.025f)
        // Speed 5 with inaccuracy 0.25, and the custom gravity of 0.025 set just above.
        grenade.shoot(dir.x, dir.y, dir.z, 5.0f, 0.25f)
        return server.addFreshEntity(grenade)
    }

    override fun tick() {
        super.tick()
        // Reapplied on both sides each tick so any other change to yRot is undone.
        entityData.get(DEPLOYMENT_HEADING).takeIf { it.isFinite() }?.let {
            yRot = it
            yRotO = it
        }
        if (level().isClientSide) return
        if (phase != AbstractHellpodEntity.Phase.ACTIVE || isWreck || isRemoved) {
            panels.forEach(GrenadierWallPanelEntity::discard)
            panels.clear()
            return
        }
        // Otherwise all three are rebuilt even if only one was lost; if a create call returns null
        // the list ends up short and is rebuilt again next tick.
        if (panels.size == GrenadierWallPanelEntity.COUNT && panels.none { it.isRemoved }) return
        panels.forEach(GrenadierWallPanelEntity::discard)
        panels.clear()
        repeat(GrenadierWallPanelEntity.COUNT) { index ->
            val panel = ModEntities.GRENADIER_WALL_PANEL.get().create(level()) ?: return@repeat
            panel.bind(this, index)
            level().addFreshEntity(panel)
            panels += panel
        }
    }

    override fun hurt(source: DamageSource, amount: Float): Boolean {
        if (source.`is`(DamageTypeTags.IS_EXPLOSION)) {
            // Within one tick, the same explosion only deals the part of its damage above what it already dealt.
            if (explosionTick != level().gameTime) {
                explosionTick = level().gameTime
                explosionHits.clear()
            }
            // Hits share a key when damage type id and direct and causing entity UUIDs match, with
            // "null" standing in for an absent entity.
            val key = "${source.type().msgId()}/${source.directEntity?.uuid}/${source.entity?.uuid}"
            var alreadyTaken = explosionHits[key] ?: 0f
            // With one key in one tick, hits of 6 then 10 apply 6 and then 4; a later 8 is
            // rejected, and the next tick starts over.
            if (amount <= alreadyTaken) return false
            explosionHits[key] = amount
            return super.hurt(source, amount - alreadyTaken)
        }
        return super.hurt(source, amount)
    }

    companion object {
        private const val DEPLOYMENT_HEADING_TAG = "GrenadierDeploymentHeading"

        /**
         * Registered against this class, so it follows the ids defined by the superclass's synced
         * data.
         */
        private val DEPLOYMENT_HEADING: EntityDataAccessor<Float> =
            SynchedEntityData.defineId(GrenadierBattlementEntity::class.java, EntityDataSerializers.FLOAT)
    }
}
