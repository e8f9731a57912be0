/*
 * Tests the helldivers drop command end to end on a Host harness: a player is put into a steerable
 * hellpod high above the ground, lands unhurt, and is protected from damage for the whole fall.
 * The landing search moves away from unsafe ground, from points already reserved for other players
 * and from pods still falling, so later players get different points. PlayerDrops.pending exposes
 * the point reserved for a player, and the spiral tests read it right after the command runs. Each
 * test builds its own Host inside use, so no drop state carries over between tests.
 */
package com.example.sbwhelldiver.command

import com.example.sbwhelldiver.entity.PlayerDrops
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import host.Host
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DropCommandTest {
    /**
     * The !! fails the test with a NullPointerException when the player has no pending drop, so
     * this is only called after a drop command has been accepted.
     */
    private fun pendingPoint(player: ServerPlayer) = PlayerDrops.pending(player.uuid)!!.point

    @Test
    fun `drop sends the player down in a steered hellpod and sets them on the ground unhurt`() = Host().use { host ->
        assertEquals(listOf("Dev is dropping in"), host.run("helldivers drop @s").map { it.text })
        // Forty ticks after the command the player is riding the pod well above y 500, and a
        // second drop for the same player is refused while this one is underway.
        host.tick(40)
        val pod = host.player.vehicle as PlayerHellpodEntity
        assertTrue(pod.y > 500.0)
        assertEquals(listOf("Dev cannot drop right now"), host.run("helldivers drop @s").map { it.text })
        // Holding forward for exactly 20 ticks steers the pod; the later z check expects 0.45
        // blocks of travel per held tick, so 0.5 + 20 × 0.45 = 9.5.
        host.keys.getValue("forward").setDown(true)
        host.tick(20)
        host.keys.getValue("forward").setDown(false)
        host.tick(340)
        assertNull(host.player.vehicle)
        assertEquals(64.35, host.player.y, 1e-9)
        assertEquals(0.5 + 20 * 0.45, host.player.z, 1e-6)
        // Full health of 20 after landing shows the touchdown did no fall damage.
        assertEquals(20f, host.player.health)
    }

    @Test
    fun `the search leaves unsafe ground along the spiral and finds nothing outside the world`() = Host().use { host ->
        assertEquals(listOf("No safe landing spot found for Dev"), host.run("helldivers drop @s 30000050 64 0").map { it.text })
        assertEquals(0, host.lastResult)
        // Removing the block under the start point makes that spot unsafe, so the search moves on
        // along the spiral to the point checked below.
        host.server.overworld().removeBlock(BlockPos(0, 63, 0), false)
        host.run("helldivers drop @s 0.5 64 0.5")
        val point = pendingPoint(host.player)
        assertEquals(-2.449475512313279, point.x, 1e-9)
        assertEquals(64.0, point.y)
        assertEquals(3.2019611770460954, point.z, 1e-9)
    }

    @Test
    fun `a reserved point and a falling pod push later players along the spiral`() = Host().use { host ->
        val guest = host.join("Guest")
        val third = host.join("Third")
        host.run("helldivers drop Dev 0.5 64 0.5")
        host.run("helldivers drop Guest 0.5 64 0.5")
        // Dev's reservation at the start point pushes Guest to the same spiral point that unsafe
        // ground produced in the previous test.
        assertEquals(-2.449475512313279, pendingPoint(guest).x, 1e-9)
        host.tick(40)
        assertTrue(host.player.vehicle is PlayerHellpodEntity)
        // Once Dev's pod is in flight it blocks the start point as well, and Guest's reservation
        // blocks the next one, so Third lands further along the spiral.
        host.run("helldivers drop Third 0.5 64 0.5")
        assertEquals(0.9945545823800855, pendingPoint(third).x, 1e-9)
        assertEquals(-5.1351943857374485, pendingPoint(third).z, 1e-9)
    }

    @Test
    fun `a dropping player takes no damage and cannot get out until the pod lets go`() = Host().use { host ->
        val hit = { host.player.hurt(host.player.level().damageSources().explosion(null, null), 5f) }
        host.run("helldivers drop @s")
        // The player cannot be hurt from the moment the command runs, even before the pod has
        // picked them up.
        assertFalse(hit())
        host.tick(40)
        // Trying to dismount during the fall fails; the pod keeps the player until it lands.
        host.player.stopRiding()
        assertTrue(host.player.vehicle is PlayerHellpodEntity)
        assertFalse(hit())
        host.tick(360)
        // After the landing the same hit of 5 gets through and takes health from 20 to 15.
        assertTrue(hit())
        assertEquals(15f, host.player.health)
    }
}
