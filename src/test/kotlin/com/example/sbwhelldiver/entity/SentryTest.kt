/*
 * Tests each sentry type after it has been called in at 0.5 64 10.5 and deployed, including its
 * ammunition, targeting, weapon effects and end of life. untilHurt ticks until a mob first loses
 * health, and the tests then read the clip, the reserve and the heat. The gatling test also
 * follows the lifecycle from ACTIVE through RETRACTING to removal once a lifetime shortened by
 * config has run out. The last test saves a laser sentry and checks that it loads into the same
 * state.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.entity.AbstractHellpodEntity.Phase
import com.example.sbwhelldiver.init.ModEffects
import host.Host
import host.HostileMob
import net.minecraft.nbt.CompoundTag
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SentryTest {
    /** Calls the sentry in at 0.5 64 10.5 and ticks until it has deployed. */
    private fun deploy(host: Host, type: String): SentryHellpodEntity =
        deploy<SentryHellpodEntity>(host, type, "0.5 64 10.5")

    /** Ticks until the mob is first hurt, at most 200 ticks. */
    private fun untilHurt(host: Host, mob: HostileMob) {
        // The guard stops ticking as soon as the mob has been hurt, so the counters read next
        // reflect the first hit.
        repeat(200) { if (mob.health == 20f) host.tick(1) }
        assertTrue(mob.health < 20f)
    }

    @Test
    fun `a sentry lands, kills a hostile mob, holds fire without a target and retracts when its lifetime ends`() = Host().use { host ->
        host.run("config sentryLifetime 15")
        val zombie = mob(host, "4.5 64 14.5")
        val sentry = deploy(host, "gatling_sentry")
        assertEquals(64.0, sentry.y)
        host.tick(60)
        assertEquals(0f, zombie.health)
        val left = sentry.clipRemaining
        // A clip below 1000 shows rounds were fired at the zombie.
        assertTrue(left < 1000)
        host.tick(100)
        // With no target left, the clip stays the same for 100 ticks.
        assertEquals(left, sentry.clipRemaining)
        // Together with the 160 ticks already run, this makes 310 ticks since deployment, which is
        // past the 300-tick lifetime.
        host.tick(15 * 20 - 150)
        assertEquals(Phase.RETRACTING, sentry.phase)
        host.tick(240)
        // The retraction finishes within 240 ticks, and the sentry is then removed.
        assertTrue(sentry.isRemoved)
    }

    @Test
    fun `a rocket explodes on its target and hurts the mob beside it`() = Host().use { host ->
        val target = mob(host, "4.5 64 14.5")
        val beside = mob(host, "5.5 64 15.5")
        val sentry = deploy(host, "rocket_sentry")
        untilHurt(host, target)
        assertTrue(beside.health < 20f)
        // One rocket left the clip at 5 and the reserve at 18.
        assertEquals(5, sentry.clipRemaining)
        assertEquals(18, sentry.reserveRemaining)
    }

    @Test
    fun `a mortar leaves a mob inside its minimum range alone and shells one farther out`() = Host().use { host ->
        val near = mob(host, "4.5 64 14.5")
        val sentry = deploy(host, "mortar_sentry")
        host.tick(100)
        // For 100 ticks the near mob is left unhurt and the clip stays at 28, so no shell was
        // fired.
        assertEquals(20f, near.health)
        assertEquals(28, sentry.clipRemaining)
        val far = mob(host, "12.5 64 22.5")
        untilHurt(host, far)
        assertTrue(sentry.clipRemaining < 28)
    }

    @Test
    fun `gas mortar shells leave a gas field and the gassed mob is passed over`() = Host().use { host ->
        val zombie = mob(host, "12.5 64 22.5")
        val sentry = deploy(host, "gas_mortar_sentry")
        repeat(200) { if (!zombie.hasEffect(ModEffects.GAS)) host.tick(1) }
        assertTrue(host.server.overworld().allEntities.any { it is MortarFieldEntity && it.kind == MortarFieldEntity.Kind.GAS })
        // Once the mob is gassed, the clip stays the same for 60 ticks, so the sentry passes over
        // the gassed mob.
        host.tick(80)
        val left = sentry.clipRemaining
        host.tick(60)
        assertTrue(zombie.hasEffect(ModEffects.GAS))
        assertEquals(left, sentry.clipRemaining)
    }

    @Test
    fun `the flame jet sets its target alight and burns two rounds of fuel a tick`() = Host().use { host ->
        val zombie = mob(host, "4.5 64 14.5")
        val sentry = deploy(host, "flame_sentry")
        untilHurt(host, zombie)
        assertTrue(zombie.isOnFire)
        // An even number of rounds has been used, in line with two per tick.
        assertEquals(0, (400 - sentry.clipRemaining) % 2)
        assertTrue(sentry.clipRemaining < 400)
    }

    @Test
    fun `the flame jet burns a mob standing at the nozzle on its first burst`() = Host().use { host ->
        val sentry = deploy(host, "flame_sentry")
        // A mob placed right at the nozzle checks that even the first burst hits it at point-blank
        // range.
        val nozzle = sentry.getShootPos("Main", 1f)
        val zombie = mob(host, "${nozzle.x} 64 ${nozzle.z}")
        repeat(40) { if (sentry.clipRemaining == 400) host.tick(1) }
        assertTrue(sentry.clipRemaining < 400)
        assertTrue(zombie.health < 20f)
        assertTrue(zombie.isOnFire)
    }

    @Test
    fun `the laser heats while it burns its target and cools once the target is gone`() = Host().use { host ->
        val zombie = mob(host, "4.5 64 14.5")
        val sentry = deploy(host, "laser_sentry")
        untilHurt(host, zombie)
        assertTrue(zombie.isOnFire)
        repeat(200) { if (zombie.isAlive) host.tick(1) }
        val hot = sentry.laserHeat
        // Heat is above zero right after the target dies, and it drops over the next 40 ticks.
        assertTrue(hot > 0f)
        host.tick(40)
        assertTrue(sentry.laserHeat < hot)
    }

    @Test
    fun `a tesla arc jumps to a mob near its first victim, not to one farther off`() = Host().use { host ->
        val first = mob(host, "3.5 64 13.5")
        // The second mob stands 3 blocks from the first, and the third is about 12 blocks from the
        // first.
        val next = mob(host, "6.5 64 13.5")
        val apart = mob(host, "-8.5 64 10.5")
        deploy(host, "tesla_tower")
        untilHurt(host, first)
        assertTrue(first.hasEffect(ModEffects.STUN))
        assertTrue(next.health < 20f)
        assertEquals(20f, apart.health)
    }

    @Test
    fun `a saved laser sentry loads with its heat, ammunition and locked target`() = Host().use { host ->
        val zombie = mob(host, "4.5 64 14.5")
        val sentry = deploy(host, "laser_sentry")
        untilHurt(host, zombie)
        val saved = sentry.saveWithoutId(CompoundTag())
        val loaded = sentry.type.create(sentry.level()) as SentryHellpodEntity
        loaded.load(saved)
        assertEquals(Phase.ACTIVE, loaded.phase)
        assertEquals(sentry.laserHeat, loaded.laserHeat)
        assertEquals(sentry.laserState, loaded.laserState)
        assertEquals(zombie, loaded.selectedTarget)
        // Saving the loaded sentry gives the same tag, so every saved field is read back.
        assertEquals(saved, loaded.saveWithoutId(CompoundTag()))
        assertFalse(loaded.isWreck)
    }
}
