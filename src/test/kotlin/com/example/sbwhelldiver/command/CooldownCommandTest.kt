/*
 * Tests the helldivers cooldown command against a running server and the host's player. A bare
 * call toggles the caller's switch and reports the new state by name. "set" gives one value to
 * every selected player, the console must name a player, and a non-operator changes nothing. The
 * switch survives saving the player and loading it into a new ServerPlayer.
 */
package com.example.sbwhelldiver.command

import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import host.Host
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CooldownCommandTest {
    @Test
    fun `bare cooldown flips the operator's switch and reports it`() = Host().use { host ->
        assertEquals(listOf("Stratagem cooldowns for Dev: OFF"), host.run("helldivers cooldown").map { it.text })
        assertFalse(StratagemCooldowns.state(host.player).enabled)
        assertEquals(listOf("Stratagem cooldowns for Dev: ON"), host.run("helldivers cooldown").map { it.text })
        assertEquals(1, host.lastResult)
    }

    @Test
    fun `set gives every listed player the value instead of flipping it`() = Host().use { host ->
        val guest = host.join("Guest")
        StratagemCooldowns.setEnabled(guest, false)
        host.run("helldivers cooldown set false @a")
        // The result counts the affected players: the host's player and Guest give 2, even though
        // Guest was already off.
        assertEquals(2, host.lastResult)
        assertFalse(StratagemCooldowns.state(host.player).enabled)
        assertFalse(StratagemCooldowns.state(guest).enabled)
        // Naming Guest toggles only Guest, from off back to on.
        host.run("helldivers cooldown Guest")
        assertTrue(StratagemCooldowns.state(guest).enabled)
        assertFalse(StratagemCooldowns.state(host.player).enabled)
    }

    @Test
    fun `the console needs a player argument and a non-operator is refused`() = Host().use { host ->
        host.join("Guest")
        val console = host.run("as console helldivers cooldown")
        assertEquals("A player is required to run this command here", console.single { it.failure }.text)
        host.run("as Guest helldivers cooldown")
        // A refused command gives result 0, and Guest, the second entry in the player list, keeps
        // the default on.
        assertEquals(0, host.lastResult)
        assertTrue(StratagemCooldowns.state(host.server.playerList.players[1]).enabled)
    }

    @Test
    fun `the switch is saved and loaded with the player`() = Host().use { host ->
        host.run("helldivers cooldown set false")
        // A fresh player loaded from the saved tag reads the switch from persistent data, so it
        // must still be off.
        val loaded = ServerPlayer(host.server.overworld(), "Dev")
        loaded.load(host.player.saveWithoutId(CompoundTag()))
        assertFalse(StratagemCooldowns.state(loaded).enabled)
    }
}
