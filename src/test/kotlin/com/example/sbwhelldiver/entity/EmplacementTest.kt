/*
 * Tests the mountable emplacements: the HMG, the anti-tank gun and the grenadier battlement with
 * its three wall panels. The helpers deploy the emplacement three blocks ahead of the player,
 * mount it by pressing use while facing it, and fire by aiming at a mob and holding the left
 * button. Other tests check how panel damage is passed on to the battlement and charged at most
 * once per tick, and how EmplacementAimTrace skips the operator and its own panels, stops at
 * blocks and limits its range.
 */
package com.example.sbwhelldiver.entity

import host.Host
import host.HostileMob
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The mouse word needs an X display: the README's test command runs under xvfb-run. */
class EmplacementTest {
    /**
     * Reads the panels from the world each time, so the result reflects panels that were broken,
     * discarded or rebuilt.
     */
    private fun panels(host: Host) = host.server.overworld().allEntities.filterIsInstance<GrenadierWallPanelEntity>()

    /** Calls the emplacement in at 0.5 64 3.5 and ticks until it has deployed. */
    private fun deploy(host: Host, type: String): HmgEmplacementEntity =
        deploy<HmgEmplacementEntity>(host, type, "0.5 64 3.5")

    /** Deploys the emplacement and mounts it with the use key on what the operator faces: the gun, or the battlement's middle panel. */
    private fun mount(host: Host, type: String): HmgEmplacementEntity {
        val gun = deploy(host, type)
        // A battlement has three panels, and index 1 is the middle one; other emplacements have no
        // panels, so getOrNull falls back to the gun itself.
        host.run("look ${(panels(host).getOrNull(1) ?: gun).id}")
        host.tick(1)
        host.run("key use")
        host.run("key use up")
        // One tick after releasing use lets the mount take effect before the vehicle is checked.
        host.tick(1)
        assertSame(gun, host.player.vehicle)
        return gun
    }

    /** Aims the mounted gun at the mob and holds the left button for the given ticks. */
    private fun fire(host: Host, mob: HostileMob, ticks: Int) {
        host.run("look ${mob.id}")
        // Presses the left button without releasing it, so firing goes on until the test sends
        // mouse left up.
        host.run("mouse left")
        host.tick(ticks)
    }

    @Test
    fun `the mounted HMG fires at a mob while the mouse is held, stops when it is released and lets the operator off on sneak`() = Host().use { host ->
        val zombie = mob(host, "0.5 64 14.5")
        val hmg = mount(host, "hmg_emplacement")
        fire(host, zombie, 30)
        assertTrue(zombie.health < 20f)
        // Fewer than 300 rounds left shows that rounds were spent.
        assertTrue(hmg.ammoRemaining < 300)
        host.run("mouse left up")
        host.tick(1)
        // shotSerial counts shots; it stays the same over 20 ticks after the button is released,
        // so firing has stopped.
        val fired = hmg.shotSerial
        host.tick(20)
        assertEquals(fired, hmg.shotSerial)
        // Sneak is held for two ticks and then released; afterwards the operator is off the gun.
        host.run("key sneak")
        host.tick(2)
        host.run("key sneak up")
        assertNull(host.player.vehicle)
    }

    @Test
    fun `the mounted HMG hits a mob standing at its muzzle`() = Host().use { host ->
        val hmg = mount(host, "hmg_emplacement")
        val muzzle = hmg.muzzlePosition(0)
        // The mob is placed one block below the muzzle, so its body covers the muzzle point.
        val zombie = mob(host, "${muzzle.x} ${muzzle.y - 1.0} ${muzzle.z}")
        fire(host, zombie, 10)
        assertTrue(zombie.health < 20f)
    }

    @Test
    fun `the anti-tank emplacement kills with one heavy round and feeds its breech before the next`() = Host().use { host ->
        val zombie = mob(host, "0.5 64 14.5")
        val gun = mount(host, "anti_tank_emplacement")
        fire(host, zombie, 30)
        // Thirty ticks of holding produce a single shot, which uses one round (29 left) and kills
        // the mob.
        assertEquals(1, gun.shotSerial)
        assertEquals(29, gun.ammoRemaining)
        assertEquals(0f, zombie.health)
        host.tick(40)
        host.run("mouse left up")
        // With the button still held, a second shot comes only after the extra 40 ticks, the time
        // the breech takes to feed the next round.
        assertEquals(2, gun.shotSerial)
    }

    @Test
    fun `the grenadier battlement stands behind three panels and its grenades burst on a mob`() = Host().use { host ->
        val zombie = mob(host, "0.5 64 14.5")
        mount(host, "grenadier_battlement")
        assertEquals(3, panels(host).size)
        fire(host, zombie, 40)
        host.run("mouse left up")
        assertTrue(zombie.health < 20f)
    }

    @Test
    fun `blows on a panel wear the battlement down, and when it breaks its panels go`() = Host().use { host ->
        host.run("config grenadier_battlement.maxHealth 3")
        val battlement = deploy(host, "grenadier_battlement")
        host.run("look ${panels(host)[1].id}")
        host.tick(1)
        repeat(2) { host.run("key attack"); host.run("key attack up"); host.tick(1) }
        assertEquals(1f, battlement.health)
        assertEquals(3, panels(host).size)
        // The third blow breaks the battlement: it becomes a wreck and all of its panels are
        // removed.
        host.run("key attack")
        host.tick(2)
        assertTrue(battlement.isWreck)
        assertEquals(0, panels(host).size)
    }

    @Test
    fun `one explosion over all panels costs the battlement once a tick, and a lost panel is rebuilt`() = Host().use { host ->
        val battlement = deploy(host, "grenadier_battlement")
        host.tick(1)
        val blast = battlement.level().damageSources().explosion(null, null)
        // Four hurt calls in one tick, three on panels and one on the body, are charged once: 40
        // damage, with half resisted, takes 20 off the health.
        panels(host).forEach { it.hurt(blast, 40f) }
        battlement.hurt(blast, 40f)
        // Half of an explosion's damage is resisted by default.
        assertEquals(380f, battlement.health)
        // In the next tick a new hit is charged again: 380 − 20 = 360.
        host.tick(1)
        panels(host)[0].hurt(blast, 40f)
        assertEquals(360f, battlement.health)
        val before = panels(host)
        // Discarding one panel leads, a tick later, to three live panels that were not in the
        // earlier list, so the whole set is replaced.
        before[0].discard()
        host.tick(1)
        assertEquals(3, panels(host).count { it.isAlive && it !in before })
    }

    @Test
    fun `the aim trace passes the operator and its own panels and stops at the nearest mob`() = Host().use { host ->
        mob(host, "0.5 64 14.5")
        mob(host, "0.5 64 9.5")
        val battlement = mount(host, "grenadier_battlement")
        // The start point is inside the operator's bounding box, so the trace has to pass through
        // the operator.
        val start = Vec3(0.5, 64.5, host.player.z)
        assertTrue(host.player.boundingBox.contains(start))
        val hit = EmplacementAimTrace.trace(battlement, start, Vec3(0.0, 0.0, 1.0))
        // The hit is at z 9.2, the front face of the nearer mob's box, 0.3 short of its center at
        // 9.5.
        assertEquals(9.2, hit.z, 1e-6)
    }

    @Test
    fun `the aim trace stops at the ground and never reaches beyond 220 blocks`() = Host().use { host ->
        val hmg = deploy(host, "hmg_emplacement")
        // Going down one block for each block along z from y 66, the trace meets the top of the
        // ground at y 64 after 2 blocks, at z 2.5.
        val ground = EmplacementAimTrace.trace(hmg, Vec3(5.5, 66.0, 0.5), Vec3(0.0, -1.0, 1.0))
        assertEquals(64.0, ground.y, 1e-6)
        assertEquals(2.5, ground.z, 1e-6)
        // The limit of 500 is cut to 220 blocks, so the trace ends at 0.5 + 220 = 220.5.
        val sky = EmplacementAimTrace.trace(hmg, Vec3(0.5, 70.0, 0.5), Vec3(1.0, 0.0, 0.0), 500.0)
        assertEquals(220.5, sky.x, 1e-6)
    }
}
