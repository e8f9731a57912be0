/*
 * Per-player switch for stratagem cooldowns. It lives in the player's persistent data, so it is
 * saved and loaded with the player. Cooldowns are on until switched off.
 */
package com.example.sbwhelldiver.stratagem

import net.minecraft.world.entity.player.Player

object StratagemCooldowns {
    private const val KEY = "sbw_helldiver:stratagem_cooldowns"

    data class State(val enabled: Boolean)

    fun state(player: Player): State {
        val data = player.persistentData
        return State(!data.contains(KEY) || data.getBoolean(KEY))
    }

    fun setEnabled(player: Player, enabled: Boolean) {
        player.persistentData.putBoolean(KEY, enabled)
    }
}
