/*
 * Holds the TACZ scenarios that TaczTest runs inside the mixin loader, each one building its own
 * Host. Most scenarios mount the player on an HMG emplacement through mount and compare the gun
 * mod's behaviour on foot with its behaviour while mounted: shooting, camera recoil, crosshair
 * drawing and input. The bullet scenarios fire a kinetic bullet along +z into a shield dome or at
 * a sentry with a mob behind it. They check where the round stops, who takes damage and how hits
 * on structures are reported.
 */
package com.example.sbwhelldiver.compat

import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity
import com.example.sbwhelldiver.entity.deploy
import com.example.sbwhelldiver.entity.mob
import com.tacz.guns.StandInGun
import com.tacz.guns.client.event.CameraSetupEvent
import com.tacz.guns.client.event.RenderCrosshairEvent
import com.tacz.guns.entity.EntityKineticBullet
import com.tacz.guns.util.InputExtraCheck
import host.Host
import net.minecraft.client.Camera
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent
import net.neoforged.neoforge.client.event.ViewportEvent
import net.neoforged.neoforge.client.gui.VanillaGuiLayers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue

/** The TACZ scenarios; TaczTest runs them inside the mixin loader, so the gun mod is present here. */
object TaczWorld {
    /** Puts the operator on a deployed HMG emplacement; the client's player follows on the next tick. */
    internal fun mount(host: Host): HmgEmplacementEntity {
        // The emplacement is placed three blocks north of the player, at z -2.5.
        val hmg = deploy<HmgEmplacementEntity>(host, "hmg_emplacement", "0.5 64 -2.5")
        // The true argument forces the mount, so it does not depend on the vehicle accepting a
        // passenger.
        host.player.startRiding(hmg, true)
        host.tick(1)
        return hmg
    }

    /**
     * Adds 2 of recoil and applies it to a camera-angles event whose pitch starts at 10; a result
     * below 10 shows the recoil was applied.
     */
    private fun pitchAfterRecoil(): Float {
        CameraSetupEvent.kick(2f)
        val event = ViewportEvent.ComputeCameraAngles(Camera(), 1.0, 0f, 10f, 0f)
        CameraSetupEvent.applyCameraRecoil(event)
        return event.pitch
    }

    @JvmStatic
    fun fireWhileRiding() = Host().use { host ->
        assertNotNull(StandInGun.shoot(host.player, Host.bulletType))
        mount(host)
        assertNull(StandInGun.shoot(host.player, Host.bulletType))
    }

    /** A round from z 0.5 along +z, at the given damage, explosion damage and pierce. */
    private fun bullet(host: Host, damage: Float, explosion: Float, pierce: Int) = EntityKineticBullet(Host.bulletType, host.server.overworld()).apply {
        // The explosion flag is set only when the explosion damage is above zero.
        configure(damage, explosion, explosion > 0f, pierce)
        setPos(0.5, 64.9, 0.5)
        // The round moves 5 blocks a tick along +z, toward the dome or the sentry placed ahead of
        // it.
        deltaMovement = Vec3(0.0, 0.0, 5.0)
        host.server.overworld().addFreshEntity(this)
    }

    @JvmStatic
    fun bulletIntoShield() = Host().use { host ->
        val shield = deploy<ShieldGeneratorEntity>(host, "shield_generator", "0.5 64 25.5")
        val inside = mob(host, "0.5 64 20.5")
        val bullet = bullet(host, 20f, 5f, 1)
        // Ticks at most five times and stops as soon as the round is gone, so the check below sees
        // where it was removed.
        repeat(5) { if (!bullet.isRemoved) host.tick(1) }
        assertTrue(bullet.isRemoved)
        // The round was removed exactly on the dome's surface: its squared distance from the
        // center equals RADIUS squared.
        assertEquals(ShieldGeneratorEntity.RADIUS * ShieldGeneratorEntity.RADIUS, bullet.position().distanceToSqr(shield.shieldCenter()), 1e-3)
        // The mob at z 20.5, inside the dome, was not hurt.
        assertEquals(20f, inside.health)
        // The round's impact and explosion damage, less at most one tick of regen.
        assertTrue(shield.shieldHealth <= ShieldGeneratorEntity.CAPACITY - 25f + ShieldGeneratorEntity.REGEN_PER_TICK)
    }

    @JvmStatic
    fun structureHit() = Host().use { host ->
        val sentry = deploy<SentryHellpodEntity>(host, "gatling_sentry", "0.5 64 6.5")
        val behind = mob(host, "0.5 64 10.5")
        val bullet = bullet(host, 8f, 0f, 3)
        // The sentry at z 6.5 is in the round's path; although it could pierce 3 targets, it stops
        // there and never reaches the mob at 10.5.
        host.tick(3)
        assertTrue(bullet.isRemoved)
        assertEquals(20f, behind.health)
        val headshot = EntityKineticBullet.EntityResult(sentry, sentry.position(), true)
        // TaczHits.single clears the headshot flag for a hit on the sentry, but keeps it for a hit
        // on a mob.
        assertFalse(TaczHits.single(bullet, Vec3.ZERO, Vec3(0.0, 0.0, 1.0), headshot).isHeadshot)
        assertTrue(TaczHits.single(bullet, Vec3.ZERO, Vec3(0.0, 0.0, 1.0), EntityKineticBullet.EntityResult(behind, behind.position(), true)).isHeadshot)
    }

    @JvmStatic
    fun camera() = Host().use { host ->
        assertTrue(pitchAfterRecoil() < 10f)
        mount(host)
        // While mounted, the pitch stays at its starting 10, so the gun mod's recoil is not
        // applied.
        assertEquals(10f, pitchAfterRecoil())
    }

    @JvmStatic
    fun crosshair() = Host().use { host ->
        val onFoot = RenderGuiLayerEvent.Pre(VanillaGuiLayers.CROSSHAIR, null, null)
        RenderCrosshairEvent.onRenderCrosshair(onFoot)
        // On foot the handler cancels the vanilla crosshair layer.
        assertTrue(onFoot.isCanceled)
        mount(host)
        val mounted = RenderGuiLayerEvent.Pre(VanillaGuiLayers.CROSSHAIR, null, null)
        val drawn = RenderCrosshairEvent.drawnStandIn
        RenderCrosshairEvent.onRenderCrosshair(mounted)
        assertFalse(mounted.isCanceled)
        // While mounted, the vanilla crosshair is left to draw and drawnStandIn is unchanged, so
        // the gun mod drew nothing of its own.
        assertEquals(drawn, RenderCrosshairEvent.drawnStandIn)
    }

    @JvmStatic
    fun input() = Host().use { host ->
        assertTrue(InputExtraCheck.isInGame())
        mount(host)
        // Mounting makes the gun mod treat input as not in game.
        assertFalse(InputExtraCheck.isInGame())
    }
}
