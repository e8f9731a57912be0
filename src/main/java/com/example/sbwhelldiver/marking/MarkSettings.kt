/*
 * Server-wide switch for target marking, held per running server and on until switched off.
 * Every change is sent to all players, and sync sends it to one joining player; clients keep the
 * last value in clientEnabled.
 */
package com.example.sbwhelldiver.marking

import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.MarkSettingsPacket
import com.example.sbwhelldiver.network.PacketTargets
import java.util.WeakHashMap
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

object MarkSettings {
    class State(var enabled: Boolean = true)

    private val states = WeakHashMap<MinecraftServer, State>()

    /** The value the server last sent to this client. */
    @Volatile
    var clientEnabled = true

    fun get(server: MinecraftServer): State = synchronized(states) { states.getOrPut(server) { State() } }

    fun set(server: MinecraftServer, enabled: Boolean) {
        get(server).enabled = enabled
        server.playerList.players.forEach(::sync)
    }

    fun sync(player: ServerPlayer) {
        val server = player.server ?: return
        BeaconNetwork.CHANNEL.send(PacketTargets.PLAYER.with { player }, MarkSettingsPacket(get(server).enabled))
    }
}
