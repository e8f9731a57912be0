/*
 * Tests the mine entities and the minefield dispenser that lays them. The mine helper summons a
 * mine and launches it in place with no velocity, an optional owner and a fresh id, the same path
 * a dispensed mine takes. The tests cover arming only after the mine has rested on the ground, and
 * how players are spared depending on the owner and teams. They also cover the four mine kinds'
 * effects, and how a dispenser counts its waves as done once it is spent.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.entity.AbstractHellpodEntity.Phase
import com.example.sbwhelldiver.init.ModEffects
import host.Host
import java.util.UUID
import kotlin.math.abs
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.minecraft.world.scores.PlayerTeam
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MineTest {
    private fun mines(host: Host) = host.server.overworld().allEntities.filterIsInstance<AntiPersonnelMineEntity>()

    /** Puts a mine of the kind on the ground at x 64 z, owned by the given entity if any. */
    private fun mine(host: Host, kind: String, x: Double, z: Double, owner: Entity? = null): AntiPersonnelMineEntity {
        host.run("summon sbw_helldiver:$kind $x 64 $z")
        // last() assumes the new mine is the last in the world's entity list.
        return mines(host).last().also { it.launch(it.position(), Vec3.ZERO, owner?.uuid, UUID.randomUUID()) }
    }

    @Test
    fun `a minefield lays six mines a wave on widening rings and a mob coming onto one sets it off`() = Host().use { host ->
        val dispenser = deploy<MineDispenserEntity>(host, "anti_personnel_minefield", "0.5 64 20.5")
        // After 100 ticks the dispenser has released 8 waves of 6 mines, 48 in all.
        host.tick(100)
        assertEquals(8, dispenser.releasedWaves)
        val rings = mines(host).map { Math.hypot(it.x - 0.5, it.z - 20.5) }
        assertEquals(48, rings.size)
        // Each wave lands on a ring one block wider than the one before.
        rings.chunked(6).forEachIndexed { wave, ring -> assertTrue(ring.all { abs(it - MinefieldClock.landingRadius(wave)) < 0.8 }) }
        // All mines have settled at ground level, y 64.
        assertTrue(mines(host).all { it.y == 64.0 })
        val first = mines(host).first()
        // A mob placed on top of the first mine sets it off within one tick.
        val zombie = mob(host, "${first.x} 64 ${first.z}")
        host.tick(1)
        assertTrue(first.isRemoved)
        assertTrue(zombie.health < 20f)
    }

    @Test
    fun `a mine arms only after resting on the ground, and any hit sets it off even unarmed`() = Host().use { host ->
        val armed = mine(host, "anti_personnel_mine", 5.5, 5.5)
        // After two ticks the mine is not yet armed, and a mob on it for five ticks leaves it in
        // place and unhurt.
        host.tick(2)
        val zombie = mob(host, "5.5 64 5.5")
        host.tick(5)
        assertFalse(armed.isRemoved)
        assertEquals(20f, zombie.health)
        // After ARM_TICKS more ticks the same mob still standing there sets it off.
        host.tick(AntiPersonnelMineEntity.ARM_TICKS)
        assertTrue(armed.isRemoved)
        assertTrue(zombie.health < 20f)
        val unarmed = mine(host, "anti_personnel_mine", -10.5, 5.5)
        // Any damage, even 1 from an explosion, sets off a mine that is not yet armed.
        unarmed.hurt(unarmed.level().damageSources().explosion(null, null), 1f)
        assertTrue(unarmed.isRemoved)
    }

    @Test
    fun `players are spared unless the owner is a player in a team and they are outside it`() = Host().use { host ->
        val guest = host.join("Guest")
        val mate = host.join("Mate")
        val team = PlayerTeam()
        // Dev, the owner, and Mate share a team, while Guest is in no team.
        host.player.setTeamStandIn(team)
        mate.setTeamStandIn(team)
        val ownerless = mine(host, "anti_personnel_mine", 10.5, 0.5)
        val forMate = mine(host, "anti_personnel_mine", 20.5, 0.5, host.player)
        val forGuest = mine(host, "anti_personnel_mine", 30.5, 0.5, host.player)
        host.tick(AntiPersonnelMineEntity.ARM_TICKS + 2)
        guest.moveTo(Vec3(10.5, 64.0, 0.5))
        mate.moveTo(Vec3(20.5, 64.0, 0.5))
        host.tick(2)
        // A mine with no owner ignores Guest, and a mine owned by Dev ignores Dev's teammate.
        assertFalse(ownerless.isRemoved)
        assertFalse(forMate.isRemoved)
        guest.moveTo(Vec3(30.5, 64.0, 0.5))
        host.tick(2)
        // A mine owned by a player in a team goes off for a player outside that team.
        assertTrue(forGuest.isRemoved)
    }

    @Test
    fun `a gas mine gasses, an incendiary mine burns and leaves fire, and an anti-tank blast reaches past an anti-personnel one`() = Host().use { host ->
        listOf("gas_mine" to 0.5, "incendiary_mine" to 20.5, "anti_personnel_mine" to 40.5, "anti_tank_mine" to 60.5).forEach { (kind, x) -> mine(host, kind, x, 0.5) }
        host.tick(AntiPersonnelMineEntity.ARM_TICKS + 2)
        val gassed = mob(host, "0.5 64 0.5")
        val burnt = mob(host, "20.5 64 0.5")
        // Each of these mobs stands 4 blocks from a mine; the two mobs added next stand on those
        // mines and set them off.
        val apart = mob(host, "40.5 64 4.5")
        val apartFromTank = mob(host, "60.5 64 4.5")
        mob(host, "40.5 64 0.5")
        mob(host, "60.5 64 0.5")
        host.tick(1)
        assertTrue(gassed.hasEffect(ModEffects.GAS))
        // The gas mine applies its effect without taking health in that tick.
        assertEquals(20f, gassed.health)
        assertTrue(burnt.isOnFire)
        assertTrue(host.server.overworld().allEntities.any { it is GroundFireEntity })
        // The anti-personnel blast does not reach 4 blocks, while the anti-tank blast does.
        assertEquals(20f, apart.health)
        assertTrue(apartFromTank.health < 20f)
    }

    @Test
    fun `a dispenser brought to zero health is spent, counts every wave out and lays no more`() = Host().use { host ->
        host.run("summon sbw_helldiver:anti_personnel_minefield 0.5 64 20.5")
        val dispenser = host.server.overworld().allEntities.filterIsInstance<MineDispenserEntity>().single()
        // The dispenser is summoned directly and ticked only until its first wave is out, unlike
        // deploy, which waits for ACTIVE.
        repeat(400) { if (dispenser.releasedWaves == 0) host.tick(1) }
        dispenser.hurt(dispenser.level().damageSources().explosion(null, null), 10_000f)
        assertEquals(Phase.SPENT, dispenser.phase)
        // Once spent, its health is set back to its maximum and releasedWaves jumps to 8, so no
        // further waves are laid.
        assertEquals(dispenser.maxHealth, dispenser.health)
        assertEquals(8, dispenser.releasedWaves)
        host.tick(80)
        // Eighty ticks later only the first wave's 6 mines exist.
        assertEquals(6, mines(host).size)
    }
}
