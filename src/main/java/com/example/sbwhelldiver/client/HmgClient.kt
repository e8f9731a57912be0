/*
 * Runs the client side of the mounted emplacement weapons: while the player rides an
 * HmgEmplacementEntity it blocks hand rendering, interaction input and foreign crosshair layers,
 * narrows the field of view while the right mouse button is held, and each tick traces the aim
 * from the camera and sends yaw, pitch, fire state and target to the server. During level
 * rendering projectAim projects the effective aim target to a screen offset held in shared fields,
 * which the HUD reticle reads later in the same frame. tickEffects keeps per-entity state in a
 * weak map and compares it with the entity's shot serial, so each new shot plays its animation,
 * sound and particles once, with separate branches for grenadier, anti-tank and default
 * twin-barrel emplacements.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementEntity
import com.example.sbwhelldiver.entity.EmplacementAimTrace
import com.example.sbwhelldiver.entity.GrenadierBattlementEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.HmgInputPacket

import java.util.WeakHashMap

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.roundToInt
import kotlin.math.tan

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent
import net.neoforged.neoforge.client.event.RenderHandEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.client.event.ViewportEvent
import net.neoforged.neoforge.client.gui.VanillaGuiLayers

import org.joml.Vector4f
import org.lwjgl.glfw.GLFW

@EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object HmgClient {
    /**
     * Per-emplacement effect state; weak keys let entries drop once an entity is no longer
     * strongly referenced elsewhere.
     */
    private val states = WeakHashMap<HmgEmplacementEntity, Effects>()
    /**
     * Emplacement mounted on the last tick, so the tick after dismounting can release the attack
     * and use keys once.
     */
    private var previous: HmgEmplacementEntity? = null
    /**
     * Id of the emplacement whose projected aim offset is stored in projectedX and projectedY; -1
     * means no valid projection this frame, and reticle then centres the ring.
     */
    private var projectedId = -1
    /**
     * Offset from screen centre in GUI-scaled pixels, positive y pointing down.
     */
    private var projectedX = 0.0
    private var projectedY = 0.0

    /**
     * serial is the last shot serial handled, feeding the last mechanical-feed flag seen,
     * caseSerial the last shot whose casing was ejected, and mountPose the last pose applied (0 to
     * 3).
     */
    private class Effects {
        var serial = 0
        var feeding = false
        var caseSerial = -1
        var mountPose = 0
    }

    /**
     * Null when there is no player or its vehicle is not an HmgEmplacementEntity.
     */
    fun mounted() = Minecraft.getInstance().player?.vehicle as? HmgEmplacementEntity

    /**
     * Reads the raw GLFW button state rather than a key mapping, so it is true only while mounted,
     * with no screen open and the right button physically held.
     */
    fun aiming(): Boolean {
        val minecraft = Minecraft.getInstance()
        return mounted() != null && minecraft.screen == null &&
            GLFW.glfwGetMouseButton(minecraft.window.window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun interaction(event: InputEvent.InteractionKeyMappingTriggered) {
        if (mounted() == null) return
        // Consume the event before vanilla/SBW input handlers run.
        event.isCanceled = true
        // Also suppresses the arm swing that the cancelled interaction would otherwise show.
        event.setSwingHand(false)
    }

    @SubscribeEvent
    fun hand(event: RenderHandEvent) {
        if (mounted() != null) event.isCanceled = true
    }

    @SubscribeEvent
    fun fov(event: ViewportEvent.ComputeFov) {
        // Divides the tangent of the half-angle by aimZoom: 70° gives tan 35° = 0.700, divided by
        // 1.5 gives 0.467, atan is about 25.0°, so the new FOV is about 50°.
        if (aiming()) {
            val halfTan = tan(Math.toRadians(event.fov) * 0.5)
            event.fov = Math.toDegrees(2 * atan(halfTan / (mounted()?.aimZoom ?: 1.5)))
        }
    }

    @SubscribeEvent
    fun tick(event: ClientTickEvent.Post) {
        val minecraft = Minecraft.getInstance()
        val hmg = mounted()
        if (hmg != null) {
            val player = minecraft.player ?: return
            // Firing needs no open screen and a grabbed mouse as well as the left button, so
            // clicks into menus or an unfocused window do not fire.
            val fire = minecraft.screen == null && minecraft.mouseHandler.isMouseGrabbed &&
                GLFW.glfwGetMouseButton(minecraft.window.window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS
            val camera = hmg.getCameraPosition(1f, player, false, minecraft.options.cameraType.isFirstPerson)
            // The grenadier aims along the player's raw view vector while aiming; every other case
            // uses the emplacement's camera aim direction.
            val aim = if (hmg is GrenadierBattlementEntity && aiming()) {
                player.getViewVector(1f)
            } else {
                hmg.cameraAimDirection(
                    1f,
                    player,
                    minecraft.options.cameraType.isFirstPerson,
                )
            }
            // The traced hit point becomes the target, and aim angles are derived from it, so
            // barrels converge on what the camera sees; the packet is sent every tick while
            // mounted, firing or not.
            val target = traceAim(hmg, camera, aim)
            val angles = hmg.aimAnglesAt(target)
            BeaconNetwork.CHANNEL.sendToServer(HmgInputPacket(hmg.id, angles.x, angles.y, fire, target))
            player.yBodyRot = hmg.weaponYaw
            // Keeps vanilla attack and use from staying pressed while mounted.
            minecraft.options.keyAttack.setDown(false)
            minecraft.options.keyUse.setDown(false)
        } else if (previous?.isRemoved == false && minecraft.level != null) {
            minecraft.options.keyAttack.setDown(false)
            minecraft.options.keyUse.setDown(false)
        }
        previous = hmg
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun overlay(event: RenderGuiLayerEvent.Pre) {
        if (mounted() == null) return
        val id = event.name
        // Cancels the vanilla crosshair and every layer from the superbwarfare and tacz namespaces
        // so only this HUD shows.
        if (id == VanillaGuiLayers.CROSSHAIR || id.namespace == "superbwarfare" || id.namespace == "tacz") {
            event.setCanceled(true)
        }
    }

    @SubscribeEvent
    fun hud(event: RenderGuiEvent.Post) {
        val hmg = mounted() ?: return
        val minecraft = Minecraft.getInstance()
        if (minecraft.options.hideGui) return
        val g = event.guiGraphics
        val w = minecraft.window.guiScaledWidth
        val h = minecraft.window.guiScaledHeight
        val font = minecraft.font
        g.drawString(font, Component.translatable("hud.sbw_helldiver.hmg_ammo", hmg.ammoRemaining, hmg.ammunitionCapacity),
            12, h - 42, 0xFFF4E9CA.toInt(), true)
        // The reticle appears only while aiming, and for the grenadier only when it is not looking
        // through its sight.
        if (aiming() && (hmg !is GrenadierBattlementEntity || !hmg.throughSight())) reticle(g, hmg, w, h)
    }

    @SubscribeEvent
    fun projectAim(event: RenderLevelStageEvent) {
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) return
        // Reset first so a stale offset is never used when not mounted or not aiming this frame.
        projectedId = -1
        val hmg = mounted() ?: return
        if (!aiming()) return
        val target = hmg.effectiveAimTarget(hmg.nextBarrel, event.partialTick.getGameTimeDeltaPartialTick(false))
        val camera = event.camera.position
        val relative = target.subtract(camera)
        // The target is made camera-relative before transforming with the matrix from
        // WorldHudProjection, giving homogeneous clip coordinates.
        val clip = WorldHudProjection.matrix(event).transform(Vector4f(relative.x.toFloat(), relative.y.toFloat(), relative.z.toFloat(), 1f))
        val minecraft = Minecraft.getInstance()
        // Dividing by |w| clamped to at least 1e-5 avoids division by zero; NDC times half the
        // screen size is the pixel offset from centre.
        val div = maxOf(1.0e-5, kotlin.math.abs(clip.w.toDouble()))
        projectedX = clip.x / div * minecraft.window.guiScaledWidth * 0.5
        projectedY = -clip.y / div * minecraft.window.guiScaledHeight * 0.5
        // A non-positive w marks a point at or behind the camera; the offset is pushed to length
        // 1e6 in its direction, or straight right when near zero, so the reticle clamps to its
        // guard radius.
        if (clip.w <= 0f) {
            val len = Math.hypot(projectedX, projectedY)
            if (len < 1e-3) { projectedX = 1.0e6; projectedY = 0.0 } else { projectedX = projectedX / len * 1.0e6; projectedY = projectedY / len * 1.0e6 }
        }
        projectedId = hmg.id
    }

    private fun traceAim(hmg: HmgEmplacementEntity, start: Vec3, direction: Vec3) =
        EmplacementAimTrace.trace(hmg, start, direction)

    private fun reticle(g: GuiGraphics, hmg: HmgEmplacementEntity, w: Int, h: Int) {
        val cx = w / 2
        val cy = h / 2
        // Caps the ring's offset radius: at 480×270 the limits are 76.8, 43.2 and 64, so the guard
        // is 43.2.
        val leadGuard = minOf(w * 0.16, minOf(h * 0.16, 64.0))
        var dx = if (projectedId == hmg.id) projectedX else 0.0
        var dy = if (projectedId == hmg.id) projectedY else 0.0
        val leadLength = Math.hypot(dx, dy)
        // Scales the offset back onto the guard circle keeping direction, so (100, 0) becomes
        // (43.2, 0).
        if (leadLength > leadGuard) {
            dx = dx / leadLength * leadGuard
            dy = dy / leadLength * leadGuard
        }
        // The bars spread as the ring moves away: offset 43.2 gives 16 + 14.3 = 30.3, rounded to
        // 30.
        val gap = (16.0 + minOf(20.0, Math.hypot(dx, dy) * 0.33)).roundToInt()
        val white = 0xFFF5F5EE.toInt()
        fun bar(x1: Int, y1: Int, x2: Int, y2: Int) = g.fill(x1, y1, x2, y2, white)
        // Two 10-pixel horizontal bars at the gap either side of centre plus a one-pixel centre
        // dot.
        bar(cx - gap - 10, cy, cx - gap, cy + 1)
        bar(cx + gap, cy, cx + gap + 10, cy + 1)
        bar(cx, cy, cx + 1, cy + 1)

        val rx = cx + dx.roundToInt()
        val ry = cy + dy.roundToInt()
        ring(g, rx, ry, white)
    }

    /**
     * Outlines a seven-row circle: rows ±3 are a three-pixel cap, rows ±2 place pixels 2 out, rows
     * -1 to 1 place pixels 3 out on each side.
     */
    private fun ring(g: GuiGraphics, x: Int, y: Int, color: Int) {
        for (i in -3..3) {
            if (abs(i) == 3) g.fill(x - 1, y + i, x + 2, y + i + 1, color)
            else {
                val side = if (abs(i) == 2) 2 else 3
                g.fill(x - side, y + i, x - side + 1, y + i + 1, color)
                g.fill(x + side, y + i, x + side + 1, y + i + 1, color)
            }
        }
    }

    fun tickEffects(hmg: HmgEmplacementEntity) {
        // A new state starts at the current shot serial, so shots fired before tracking began are
        // not replayed.
        val state = states.getOrPut(hmg) { Effects().apply { serial = hmg.shotSerial } }
        if (hmg is GrenadierBattlementEntity) {
            val context = hmg.animationInstance?.context
            // While inactive the fire animation stops and the serial is synced, so shots counted
            // meanwhile never play later.
            if (hmg.phase != AbstractHellpodEntity.Phase.ACTIVE) {
                context?.stopAnimation("animation.grenadier.fire", 0)
                state.serial = hmg.shotSerial
                return
            }
            // Any serial change plays one fire animation and sound, however many shots passed.
            if (hmg.shotSerial != state.serial) {
                context?.let {
                    AnimationTiming.play(
                        it,
                        "animation.grenadier.fire",
                        AnimationPlayType.PLAY_ONCE_STOP,
                        hmg.reloadAge,
                    )
                }
                SoundTimeline.schedule(
                    hmg,
                    "animation.grenadier.fire_shot",
                    hmg.reloadAge,
                    filtered = true,
                )
                val mouth = hmg.muzzlePosition(0)
                val dir = hmg.firingDirection(0)
                repeat(3) {
                    hmg.level().addParticle(
                        ParticleTypes.SMOKE,
                        mouth.x,
                        mouth.y,
                        mouth.z,
                        dir.x * 0.1,
                        dir.y * 0.1 + 0.02,
                        dir.z * 0.1,
                    )
                }
                // createParticle can return null, hence the safe call before shortening the flash
                // to two ticks.
                Minecraft.getInstance().particleEngine.createParticle(
                    ParticleTypes.FLAME,
                    mouth.x,
                    mouth.y,
                    mouth.z,
                    dir.x * 0.05,
                    dir.y * 0.05,
                    dir.z * 0.05,
                )?.setLifetime(2)
            }
            state.serial = hmg.shotSerial
            return
        }

        if (hmg is AntiTankEmplacementEntity) {
            val context = hmg.animationInstance?.context
            // Clearing feeding here lets the reload pose start again after reactivation.
            if (hmg.phase != AbstractHellpodEntity.Phase.ACTIVE) {
                context?.stopAnimation("animation.at.reload", 0)
                context?.stopAnimation("animation.at.fire_recoil", 0)
                state.serial = hmg.shotSerial
                state.feeding = false
                return
            }

            if (hmg.shotSerial != state.serial) {
                context?.let {
                    AnimationTiming.play(
                        it,
                        "animation.at.fire_recoil",
                        AnimationPlayType.PLAY_ONCE_STOP,
                        hmg.reloadAge,
                    )
                }
                SoundTimeline.schedule(
                    hmg,
                    "animation.at.fire_shot",
                    hmg.reloadAge,
                    filtered = true,
                )
                val mouth = hmg.muzzlePosition(0)
                val dir = hmg.firingDirection(0)
                repeat(8) {
                    hmg.level().addParticle(
                        ParticleTypes.FLAME,
                        mouth.x,
                        mouth.y,
                        mouth.z,
                        dir.x * 0.18,
                        dir.y * 0.18,
                        dir.z * 0.18,
                    )
                }
                repeat(6) {
                    hmg.level().addParticle(
                        ParticleTypes.SMOKE,
                        mouth.x,
                        mouth.y,
                        mouth.z,
                        dir.x * 0.12,
                        dir.y * 0.12 + 0.03,
                        dir.z * 0.12,
                    )
                }
            }

            // The reload pose is timed by the mechanical feed age.
            if (hmg.isFeeding && !state.feeding && context != null) {
                // On the rising edge of mechanical feeding the deployed loop stops and the reload
                // pose is played with the feed age; with a null context the edge is missed,
                // because feeding is still updated below.
                context.stopAnimation("animation.helldiver.deployed", 0)
                AnimationTiming.play(
                    context,
                    "animation.at.reload",
                    AnimationPlayType.PLAY_ONCE_HOLD,
                    hmg.reloadAge,
                )
            }
            // Falling edge: the reload pose ends and the deployed loop resumes.
            if (!hmg.isFeeding && state.feeding && context != null) {
                context.stopAnimation("animation.at.reload", 0)
                context.playAnimation("animation.helldiver.deployed", AnimationPlayType.LOOP, 0)
            }

            // Eject one shell per shot while the reload age is between 2 and 4.
            if (hmg.shotSerial > 0 && hmg.reloadAge in 2..4 && state.caseSerial != hmg.shotSerial) {
                val bore = hmg.boreDirection()
                // The casing spawns 2.25 blocks back along the bore from muzzle 0 and 0.34 up, and
                // is thrown with 0.5 upward speed.
                val breech = hmg.muzzlePosition(0).subtract(bore.scale(2.25)).add(0.0, 0.34, 0.0)
                hmg.level().addParticle(ModParticles.CANNON_CASING.get(), breech.x, breech.y, breech.z, -bore.x * 0.1, 0.5, -bore.z * 0.1)
                // Recording the serial stops the same shot ejecting again on the other ticks of
                // the 2 to 4 window.
                state.caseSerial = hmg.shotSerial
            }

            state.feeding = hmg.isFeeding
            state.serial = hmg.shotSerial
            return
        }

        val context = hmg.animationInstance?.context
        // Mount pose: 0 inactive, 1 waiting for first mount, 2 first-mount levelling, 3 deployed.
        val expectedPose = when {
            hmg.phase != AbstractHellpodEntity.Phase.ACTIVE -> 0
            hmg.awaitingFirstMount -> 1
            hmg.isFirstMountLevelling -> 2
            else -> 3
        }
        // Only a pose change restarts animations: waiting and first-mount always stop, and poses 1
        // to 3 stop the deployed loop before starting their own, while pose 0 only stops.
        if (expectedPose != state.mountPose) {
            listOf("animation.hmg.waiting", "animation.hmg.first_mount").forEach { context?.stopAnimation(it, 0) }
            if (expectedPose > 0) {
                context?.stopAnimation("animation.helldiver.deployed", 0)
                when (expectedPose) {
                    1 -> context?.playAnimation("animation.hmg.waiting", AnimationPlayType.LOOP, 0)
                    2 -> context?.let { AnimationTiming.play(it, "animation.hmg.first_mount", AnimationPlayType.PLAY_ONCE_HOLD, hmg.firstMountAge) }
                    3 -> context?.playAnimation("animation.helldiver.deployed", AnimationPlayType.LOOP, 0)
                }
            }
            state.mountPose = expectedPose
        }

        // Shots since the last tick, capped at 4 and floored at 0: serial 10 with state 7 gives 3,
        // a jump of 9 gives 4, and a decrease gives none before resync.
        val delta = (hmg.shotSerial - state.serial).coerceIn(0, 4)
        repeat(delta) {
            // Barrels alternate by shot parity: serial 10 with delta 3 covers shots 7, 8 and 9,
            // giving barrels 1, 0, 1; barrel 0 uses the left recoil.
            val barrel = (hmg.shotSerial - delta + it) and 1
            hmg.animationInstance?.context?.playAnimation(
                if (barrel == 0) "animation.hmg.left_recoil" else "animation.hmg.right_recoil",
                AnimationPlayType.PLAY_ONCE_STOP, 0
            )
            SoundTimeline.schedule(hmg, "animation.hmg.fire_shot")
            val eject = hmg.casingExitPosition(barrel)
            // Ejection speed varies randomly between 0.9 and 1.1 of the base velocity.
            val velocity = hmg.casingEjectionVelocity(barrel).scale(0.9 + hmg.level().random.nextDouble() * 0.2)
            Minecraft.getInstance().particleEngine.createParticle(
                ModParticles.GATLING_CASING.get(),
                eject.x,
                eject.y,
                eject.z,
                velocity.x,
                velocity.y,
                velocity.z
            )
            val mouth = hmg.muzzlePosition(barrel)
            val dir = hmg.firingDirection(barrel)
            // The muzzle flash starts 0.08 blocks ahead of the muzzle, scaled to 0.65 and kept for
            // two ticks.
            Minecraft.getInstance().particleEngine.createParticle(
                ParticleTypes.FLAME,
                mouth.x + dir.x * 0.08, mouth.y + dir.y * 0.08, mouth.z + dir.z * 0.08,
                dir.x * 0.04, dir.y * 0.04, dir.z * 0.04
            )?.let {
                it.scale(0.65f)
                it.setLifetime(2)
            }
            repeat(2) {
                hmg.level().addParticle(
                    ParticleTypes.SMOKE, mouth.x, mouth.y, mouth.z,
                    dir.x * 0.12, dir.y * 0.12 + 0.02, dir.z * 0.12
                )
            }
        }

        // Syncing to the current serial makes the next call handle only newer shots.
        state.serial = hmg.shotSerial
    }
}
