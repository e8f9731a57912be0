/*
 * Tests the shield generator's dome and the geometry that decides when a moving projectile enters
 * it. Arrows from outside aimed at a player inside are stopped at the dome and their damage is
 * taken from the shield's charge until it breaks. After that, arrows pass through.
 * ShieldInterception.entry is tested on its own with the dome centered at the origin. The tests
 * also follow regeneration, and the broken state, recorded in brokenAt, which does not recover
 * within 300 ticks.
 */
package com.example.sbwhelldiver.entity

import host.Host
import host.HostArrow
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShieldTest {
    private fun arrows(host: Host) = host.server.overworld().allEntities.filterIsInstance<HostArrow>()

    @Test
    fun `the dome stops arrows shot at a player inside and charges them to the shield until it breaks`() = Host().use { host ->
        val shield = deploy<ShieldGeneratorEntity>(host, "shield_generator", "0.5 64 3.5")
        host.run("shoot 20.5 66 0.5 ${host.player.id} 20")
        host.tick(3)
        // The arrows were removed at the dome, and the player inside kept full health.
        assertTrue(arrows(host).isEmpty())
        assertEquals(20f, host.player.health)
        assertTrue(shield.shieldHealth < ShieldGeneratorEntity.CAPACITY - 100f)
        host.run("shoot 20.5 66 0.5 ${host.player.id} 120")
        host.tick(2)
        host.tick(8)
        assertTrue(shield.shieldBroken)
        assertTrue(host.player.health < 20f)
    }

    @Test
    fun `an arrow shot from inside the dome goes out, and one that meets the ground before the dome is not charged`() = Host().use { host ->
        val shield = deploy<ShieldGeneratorEntity>(host, "shield_generator", "0.5 64 3.5")
        val zombie = mob(host, "18.5 64 0.5")
        // An arrow shot from inside the dome toward the zombie outside passes out, hurts it, and
        // costs the shield nothing.
        host.run("shoot 2.5 65.5 0.5 ${zombie.id}")
        host.tick(8)
        assertTrue(zombie.health < 20f)
        assertEquals(ShieldGeneratorEntity.CAPACITY, shield.shieldHealth)
        host.run("shoot 20.5 64.5 0.5 ${host.player.id}")
        // Turned steeply downward, the arrow hits the ground before it reaches the dome, and the
        // shield is not charged.
        arrows(host).single().deltaMovement = Vec3(-6.0, -1.0, 0.0)
        host.tick(1)
        assertTrue(arrows(host).isEmpty())
        assertEquals(ShieldGeneratorEntity.CAPACITY, shield.shieldHealth)
    }

    @Test
    fun `a movement step enters the dome only from outside, toward it and within the step`() {
        val center = Vec3.ZERO
        // Here entry returns the fraction of the step at which the dome is entered: going from x
        // 20 to 10 it is entered halfway, at x 15, the radius these numbers imply.
        assertEquals(0.5, ShieldInterception.entry(Vec3(20.0, 0.0, 0.0), Vec3(10.0, 0.0, 0.0), center)!!, 1e-9)
        // A step that starts on the surface enters at fraction 0.
        assertEquals(0.0, ShieldInterception.entry(Vec3(15.0, 0.0, 0.0), Vec3(10.0, 0.0, 0.0), center)!!, 1e-9)
        // A step from inside to outside, a step that ends still outside, and a step moving away
        // each return null.
        assertNull(ShieldInterception.entry(Vec3(10.0, 0.0, 0.0), Vec3(30.0, 0.0, 0.0), center))
        assertNull(ShieldInterception.entry(Vec3(30.0, 0.0, 0.0), Vec3(20.0, 0.0, 0.0), center))
        assertNull(ShieldInterception.entry(Vec3(20.0, 0.0, 0.0), Vec3(30.0, 0.0, 0.0), center))
        // At height 16 the path passes over a dome of radius 15.
        assertNull(ShieldInterception.entry(Vec3(20.0, 16.0, 0.0), Vec3(-20.0, 16.0, 0.0), center))
    }

    @Test
    fun `charge comes back while the shield is up, and a broken shield stays down and lets arrows through`() = Host().use { host ->
        val shield = deploy<ShieldGeneratorEntity>(host, "shield_generator", "0.5 64 3.5")
        // absorb returns true while the shield is up; one tick later, one tick of regeneration has
        // been added back.
        assertTrue(shield.absorb(100f, shield.shieldCenter()))
        host.tick(1)
        assertEquals(ShieldGeneratorEntity.CAPACITY - 100f + ShieldGeneratorEntity.REGEN_PER_TICK, shield.shieldHealth, 1e-3f)
        host.tick(40)
        assertEquals(ShieldGeneratorEntity.CAPACITY, shield.shieldHealth)
        // Absorbing more than the remaining charge breaks the shield and records the current game
        // time in brokenAt.
        assertTrue(shield.absorb(1000f, shield.shieldCenter()))
        assertEquals(host.server.overworld().gameTime, shield.brokenAt)
        host.tick(300)
        assertTrue(shield.shieldBroken)
        assertEquals(0f, shield.shieldHealth)
        // A broken shield refuses to absorb, so the next arrow reaches the player.
        assertFalse(shield.absorb(1f, shield.shieldCenter()))
        host.run("shoot 20.5 66 0.5 ${host.player.id}")
        host.tick(8)
        assertTrue(host.player.health < 20f)
    }
}
