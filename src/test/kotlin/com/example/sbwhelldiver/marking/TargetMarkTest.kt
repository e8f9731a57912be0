/*
 * Tests target marking from the key press to the client snapshot and to how sentries choose
 * targets. Marking looks at a mob and holds the mark key, and MarkSnapshotPacket.shown holds what
 * the client currently shows. The tests check that a marked mob is shot before a nearer one, that
 * turning marking off both blocks new marks and stops an earlier one from leading a sentry, and
 * that a mark leaves the clients when it expires, is cancelled or its mob dies.
 */
package com.example.sbwhelldiver.marking

import com.example.sbwhelldiver.network.MarkSnapshotPacket
import host.Host
import host.HostileMob
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TargetMarkTest {
    /** Two hostile mobs in a sentry's reach at 0.5 64 10.5: the nearer one east, the farther one west. */
    private fun twoMobs(host: Host): Pair<HostileMob, HostileMob> {
        // The nearer mob is 4 blocks east of the sentry point, and the farther one is 13 blocks
        // west.
        host.run("spawn 4.5 64 10.5")
        host.run("spawn -12.5 64 10.5")
        val mobs = host.server.overworld().allEntities.filterIsInstance<HostileMob>()
        return mobs.first { it.x > 0 } to mobs.first { it.x < 0 }
    }

    private fun mark(host: Host, mob: HostileMob) {
        host.run("look ${mob.id}")
        host.run("key mark")
        // The mark key is held for two ticks before it is released.
        host.tick(2)
        host.run("key mark up")
    }

    @Test
    fun `a marked mob reaches the client and the sentry shoots it before the nearer one`() = Host().use { host ->
        val (near, far) = twoMobs(host)
        mark(host, far)
        assertEquals(far.id, MarkSnapshotPacket.shown.single().entityId)
        host.run("summon sbw_helldiver:gatling_sentry 0.5 64 10.5")
        // The sentry shoots the marked far mob first, and the near mob is still at full health.
        host.tick(220)
        assertEquals(0f, far.health)
        assertEquals(20f, near.health)
    }

    @Test
    fun `with marking off no mark is made and an earlier mark no longer leads the sentry`() = Host().use { host ->
        val (near, far) = twoMobs(host)
        mark(host, far)
        assertEquals(listOf("Target marking set to false"), host.run("helldivers marking false").map { it.text })
        assertFalse(MarkSettings.clientEnabled)
        assertEquals(listOf("Target marking enabled: false"), host.run("helldivers marking").map { it.text })
        host.run("look ${near.id}")
        host.tick(3)
        // Looking at the near mob and sending input directly adds no mark, so the earlier mark on
        // the far mob is still the only one.
        TargetMarks.input(host.player, host.player.eyePosition, host.player.lookAngle, false)
        assertEquals(far.uuid, TargetMarks.all(host.server.overworld()).single().target)
        host.run("summon sbw_helldiver:gatling_sentry 0.5 64 10.5")
        host.tick(220)
        // That leftover mark no longer leads the sentry, which shoots the nearer mob and leaves
        // the far one alone.
        assertEquals(0f, near.health)
        assertEquals(20f, far.health)
    }

    @Test
    fun `a mark leaves the clients when it expires, when it is cancelled and when its mob dies`() = Host().use { host ->
        val (near, far) = twoMobs(host)
        mark(host, far)
        // Ten ticks before LIFETIME the mark is still shown, and after those ten ticks it is gone.
        host.tick(TargetMarks.LIFETIME - 10)
        assertEquals(1, MarkSnapshotPacket.shown.size)
        host.tick(10)
        assertTrue(MarkSnapshotPacket.shown.isEmpty())
        mark(host, near)
        host.tick(3)
        host.run("key sneak")
        // Marking the already marked mob while sneaking cancels the mark.
        mark(host, near)
        assertTrue(MarkSnapshotPacket.shown.isEmpty())
        host.run("key sneak up")
        host.tick(3)
        mark(host, near)
        assertEquals(near.id, MarkSnapshotPacket.shown.single().entityId)
        // A 20-point hit kills the mob, and its mark is removed from the clients and from the
        // world's list.
        near.hurt(near.level().damageSources().explosion(null, null), 20f)
        host.tick()
        assertTrue(MarkSnapshotPacket.shown.isEmpty())
        assertTrue(TargetMarks.all(host.server.overworld()).isEmpty())
    }
}
