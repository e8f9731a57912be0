/*
 * Where a server-to-client message goes: PLAYER sends to one player, DIMENSION to every player in
 * one dimension. with() binds the receiver, read when the message is sent.
 */
package com.example.sbwhelldiver.network

import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.Level
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks

object PacketTargets {
    class Target internal constructor(internal val deliver: (BeaconNetwork.Payload) -> Unit)

    class Kind<T> internal constructor(private val deliver: (T, BeaconNetwork.Payload) -> Unit) {
        fun with(receiver: () -> T) = Target { deliver(receiver(), it) }
    }

    val PLAYER = Kind<ServerPlayer> { player, payload -> PacketDistributor.sendToPlayer(player, payload) }
    val DIMENSION = Kind<ResourceKey<Level>> { dimension, payload ->
        ServerLifecycleHooks.getCurrentServer()?.getLevel(dimension)?.let { PacketDistributor.sendToPlayersInDimension(it, payload) }
    }
}
