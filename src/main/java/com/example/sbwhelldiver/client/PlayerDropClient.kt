/*
 * Runs the client side of a player drop in a hellpod. A prepare packet saves the current camera
 * mode and starts a wait. While the player is not yet riding, each tick checks that the drop area
 * is loaded and sends a ready packet to the server. Once the player is mounted, the handlers force
 * a scripted third-person camera, forward steering input to the server and block movement,
 * interaction, the hand and HUD layers. After dismount, the saved camera mode is restored over
 * three ticks.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.DropPreparePacket
import com.example.sbwhelldiver.network.DropReadyPacket
import com.example.sbwhelldiver.network.DropSteerPacket
import net.minecraft.client.Camera
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.fml.util.ObfuscationReflectionHelper
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent
import net.neoforged.neoforge.client.event.RenderHandEvent
import net.neoforged.neoforge.client.event.RenderPlayerEvent
import net.neoforged.neoforge.client.event.ViewportEvent
import java.lang.reflect.Method
import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

@EventBusSubscriber(Dist.CLIENT, modid = "sbw_helldiver")
object PlayerDropClient {
    /**
     * Camera mode saved before the drop; null means there is nothing left to restore.
     */
    private var original: CameraType? = null
    /**
     * Pending drop order before mounting; while it is non-null, loading() is true and input is
     * blocked.
     */
    private var waiting: DropPreparePacket? = null
    private var waitingTicks = 0
    /**
     * Whether a ready packet has gone out; after the first one, resends happen only on every tenth
     * tick.
     */
    private var sent = false
    private var restoreTicks = 0
    /**
     * Set once the player has been seen riding the pod, so the restore after dismount chooses
     * first person over the saved mode.
     */
    private var completed = false
    /**
     * Reflective handle to Camera.setPosition(Vec3), resolved on first use, which lets the
     * viewport handler place the eye directly.
     */
    private val setCameraPosition: Method by lazy {
        ObfuscationReflectionHelper.findMethod(Camera::class.java, "setPosition", Vec3::class.java)
    }

    /**
     * Resets all drop state, so a new prepare packet replaces any pending order.
     */
    fun prepare(packet: DropPreparePacket) {
        original = Minecraft.getInstance().options.cameraType
        if (java.lang.Boolean.getBoolean("sbw_helldiver.playerDropSmokeTest")) LOGGER.info("DROP_CAMERA_PREPARE original={}", original)
        waiting = packet
        waitingTicks = 0
        sent = false
        restoreTicks = 0
        completed = false
    }

    /**
     * Only a matching token clears the wait, so a cancel for an earlier order leaves a newer one
     * running.
     */
    fun cancel(token: UUID) {
        if (waiting?.token == token) {
            waiting = null
            restore()
        }
    }

    private fun loading(): Boolean = waiting != null

    fun mounted(): PlayerHellpodEntity? = Minecraft.getInstance().player?.vehicle as? PlayerHellpodEntity

    /**
     * Before mounting, a pod counts as the local player's if it is in the order's dimension and
     * within 0.05 blocks of the drop point on x and z; y is not checked.
     */
    fun belongsToLocalPlayer(pod: PlayerHellpodEntity): Boolean {
        if (mounted() == pod) return true
        val order = waiting ?: return false
        return pod.level().dimension().location() == order.dimension &&
            kotlin.math.abs(pod.x - order.point.x) < 0.05 &&
            kotlin.math.abs(pod.z - order.point.z) < 0.05
    }

    /**
     * Writes the saved mode back at once, unlike the three-tick restore in tick.
     */
    private fun restore() {
        original?.let { Minecraft.getInstance().options.cameraType = it }
        original = null
    }

    @SubscribeEvent
    fun tick(e: ClientTickEvent.Post) {
        val mc = Minecraft.getInstance()
        val pod = mounted()
        if (pod == null) {
            waiting?.let { order ->
                waitingTicks++
                val level = mc.level
                // After 300 waiting ticks the order is dropped and the camera restored.
                if (waitingTicks > 300) { waiting = null; restore(); return }
                // The first send can happen at tick 20. Until a send succeeds, every tick retries.
                // After that, only ticks 30, 40 and so on resend, until the player is mounted.
                if ((!sent || waitingTicks % 10 == 0) && waitingTicks >= 20 && level != null &&
                    level.dimension().location() == order.dimension) {
                    val center = ChunkPos(BlockPos.containing(order.point))
                    // Requires the 5x5 square of chunks centred on the drop point's chunk.
                    val loaded = (-2..2).all { x -> (-2..2).all { z -> level.hasChunk(center.x + x, center.z + z) } }
                    if (loaded && mc.levelRenderer.isSectionCompiled(BlockPos.containing(order.point).below())) {
                        BeaconNetwork.CHANNEL.sendToServer(DropReadyPacket(order.token))
                        sent = true
                    }
                }
            } ?: run {
                if (original != null) {
                    if (java.lang.Boolean.getBoolean("sbw_helldiver.playerDropSmokeTest")) LOGGER.info("DROP_CAMERA_RESTORE saved={} before={} tick={}", original, mc.options.cameraType, restoreTicks)
                    // Applied on three consecutive ticks (restoreTicks 0, 1, 2) before original is
                    // cleared.
                    mc.options.cameraType = if (completed) CameraType.FIRST_PERSON else original!!
                    restoreTicks++
                    if (restoreTicks >= 3) { original = null; restoreTicks = 0 }
                }
            }
            return
        }
        waiting = null
        restoreTicks = 0
        completed = true
        // Saves the mode only if none is held, so the forced third-person mode below is never
        // captured on later ticks.
        if (original == null) original = mc.options.cameraType
        mc.options.cameraType = CameraType.THIRD_PERSON_BACK
        // Sets both the current and previous rotations, so interpolation has nothing to blend, and
        // levels the pitch.
        mc.player?.also {
            it.yRot = pod.yRot
            it.yRotO = pod.yRot
            it.xRot = 0f
            it.xRotO = 0f
            it.yBodyRot = pod.yRot
            it.yHeadRot = pod.yRot
        }
    }

    @SubscribeEvent
    fun logout(e: ClientPlayerNetworkEvent.LoggingOut) {
        waiting = null
        restore()
    }

    @SubscribeEvent
    fun input(e: MovementInputUpdateEvent) {
        if (mounted() == null && !loading()) return
        // Raw forward and left impulses go to the server as steering, then are zeroed so the local
        // player does not move.
        mounted()?.let { BeaconNetwork.CHANNEL.sendToServer(DropSteerPacket(it.id, e.input.forwardImpulse, e.input.leftImpulse)) }
        e.input.forwardImpulse = 0f
        e.input.leftImpulse = 0f
        e.input.jumping = false
        e.input.shiftKeyDown = false
    }

    @SubscribeEvent
    fun interaction(e: InputEvent.InteractionKeyMappingTriggered) {
        if (mounted() != null || loading()) {
            e.isCanceled = true
            e.setSwingHand(false)
        }
    }

    @SubscribeEvent
    fun hide(e: RenderPlayerEvent.Pre) {
        val pod = e.entity.vehicle as? PlayerHellpodEntity ?: return
        // && binds tighter than ||, so the extra test applies only in DEPLOYING: the rider is
        // hidden for the first 10 phase ticks, and the local player also once the visual age
        // reaches 44.
        if (pod.phase == AbstractHellpodEntity.Phase.FALLING ||
            pod.phase == AbstractHellpodEntity.Phase.IMPACT ||
            pod.phase == AbstractHellpodEntity.Phase.DEPLOYING &&
            (pod.phaseAge < 10 || e.entity == Minecraft.getInstance().player && pod.visualPhaseAge(1f) >= 44.0)
        ) e.isCanceled = true
    }

    data class View(val eye: Vec3, val look: Vec3)

    /** Smoothstep of [t] clamped to 0..1. */
    private fun smooth(t: Double): Double {
        val x = t.coerceIn(0.0, 1.0)
        return x * x * (3 - 2 * x)
    }

    /**
     * In FALLING or IMPACT, the eye sits 22 blocks above the origin, looking down. In DEPLOYING,
     * stable eases from 0 to 1 over ages 10 to 26, moving the eye to 4.2 blocks behind the rider's
     * head. Then behind eases over ages 30 to 48, moving it into the head. Other phases use age
     * 48. For example, age 18 gives stable = smooth(0.5) = 0.5 and behind = 0.
     */
    fun view(pod: PlayerHellpodEntity, partial: Float): View {
        val origin = pod.visualOrigin(partial)
        val facing = Vec3.directionFromRotation(0f, pod.yRot)
        val overview = origin.add(0.0, 22.0, 0.0)
        if (pod.phase == AbstractHellpodEntity.Phase.FALLING || pod.phase == AbstractHellpodEntity.Phase.IMPACT) {
            return View(overview, origin.add(0.0, -1.0, 0.0))
        }
        val age = if (pod.phase == AbstractHellpodEntity.Phase.DEPLOYING) pod.visualPhaseAge(partial) else 48.0
        val stable = smooth((age - 10) / 16.0)
        val behind = smooth((age - 30) / 18.0)
        val rider = pod.riderPosition(partial)
        val head = rider.add(0.0, Minecraft.getInstance().player?.eyeHeight?.toDouble() ?: 1.62, 0.0)
        val anchor = head.add(facing.scale(-4.2))
        val eye = overview.lerp(anchor, stable).lerp(head, behind)
        // settle falls from pi/2 to 0 as stable rises, turning the look target from 10 blocks
        // below the eye to 10 blocks ahead along the pod's facing.
        val settle = (1 - stable) * PI / 2
        val target = eye.add(facing.scale(cos(settle) * 10.0)).add(0.0, -sin(settle) * 10.0, 0.0)
        return View(eye, target)
    }

    /**
     * LOWEST priority runs this after other handlers of the event, so the values set here are the
     * ones left.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun camera(e: ViewportEvent.ComputeCameraAngles) {
        val pod = mounted() ?: return
        val v = view(pod, e.partialTick.toFloat())
        // The ray runs from this target back to the eye. Outside FALLING, it starts on the pod's
        // column at least 2 blocks above landingY.
        val ground = if (pod.phase == AbstractHellpodEntity.Phase.FALLING) v.look else Vec3(pod.x, max(pod.landingY + 2.0, v.look.y), pod.z)
        val hit = pod.level().clip(ClipContext(ground, v.eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pod))
        // On a hit, the eye is set 0.2 blocks from the hit point toward the target, keeping it off
        // the blocking surface.
        val eye = if (hit.type == HitResult.Type.MISS) v.eye else hit.location.add(ground.subtract(v.eye).normalize().scale(0.2))
        setCameraPosition.invoke(e.camera, eye)
        val delta = v.look.subtract(eye)
        e.yaw = pod.yRot
        // Positive pitch looks down in Minecraft, hence the sign. For example, a target 10 blocks
        // straight below gives atan2(-10, 0) = -90 degrees, so the pitch is 90.
        e.pitch = -Math.toDegrees(kotlin.math.atan2(delta.y, delta.horizontalDistance())).toFloat()
        e.roll = 0f
        HellpodLandingShake.apply(e)
    }

    @SubscribeEvent
    fun hand(e: RenderHandEvent) {
        if (mounted() != null || loading()) e.isCanceled = true
    }

    @SubscribeEvent
    fun overlay(e: RenderGuiLayerEvent.Pre) {
        if (mounted() == null) return
        // Only while mounted, this hides every layer from those two namespaces plus any layer
        // whose path is one of the four listed.
        if (e.name.namespace in setOf("superbwarfare", "tacz") ||
            e.name.path in setOf("crosshair", "hotbar", "experience_bar", "jump_bar")) e.isCanceled = true
    }
}
