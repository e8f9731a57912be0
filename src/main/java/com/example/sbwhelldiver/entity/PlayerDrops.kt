/*
 * Runs a two-step player drop. prepare parks the player just above the target, stores a Pending
 * entry keyed by player UUID, holds the nearby chunks loaded with a region ticket and sends the
 * client a token. The client answers with that token, and ready checks it and launches a
 * PlayerHellpodEntity. Each server tick keeps waiting players still and drops entries that have
 * gone stale. ready, cancel and the offline timeout each remove the chunk ticket.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.DropCancelPacket
import com.example.sbwhelldiver.network.DropPreparePacket
import com.example.sbwhelldiver.network.PacketTargets
import java.util.Comparator
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.level.TicketType
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.server.ServerStoppedEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent

@EventBusSubscriber(modid = "sbw_helldiver")
object PlayerDrops {
    data class Pending(val token: UUID, val player: UUID, val level: ServerLevel, val point: Vec3, val started: Long)

    /**
     * Ticket keyed by drop token, so each pending drop holds its own ticket.
     */
    private val ticket = TicketType.create<UUID>("helldivers_player_drop", Comparator.naturalOrder<UUID>(), 240)

    /**
     * At most one entry per player; prepare refuses a second one.
     */
    private val pending = mutableMapOf<UUID, Pending>()
    fun pending(player: UUID) = pending[player]
    // A point is reserved when another pending drop in the same level lies within 4 blocks horizontally.
    fun reserved(level: ServerLevel, point: Vec3) = pending.values.any {
        it.level == level && it.point.subtract(point).multiply(1.0, 0.0, 1.0).lengthSqr() < 16.0
    }

    fun prepare(player: ServerPlayer, level: ServerLevel, point: Vec3): Boolean {
        if (pending.containsKey(player.uuid)) return false
        player.stopRiding()
        player.teleportTo(level, point.x, point.y + 0.35, point.z, player.yRot, 0f)
        // The teleport can leave the player in another level. No entry is created then.
        if (player.level() != level) return false
        val drop = Pending(UUID.randomUUID(), player.uuid, level, point, level.gameTime)
        pending[player.uuid] = drop
        val chunk = ChunkPos(BlockPos.containing(point))
        level.chunkSource.addRegionTicket(ticket, chunk, 2, drop.token, true)
        // Loads the 5x5 chunks around the target right away, not only when the ticket takes
        // effect.
        for (dx in -2..2) for (dz in -2..2) level.getChunk(chunk.x + dx, chunk.z + dz)
        BeaconNetwork.CHANNEL.send(PacketTargets.PLAYER.with { player }, DropPreparePacket(drop.token, level.dimension().location(), point))
        return true
    }

    fun ready(player: ServerPlayer, token: UUID) {
        val drop = pending[player.uuid] ?: return
        // A stale token, a level change or an early reply is ignored without cancelling. For
        // example, started at 1000, a reply at 1015 does nothing and one at 1020 goes through.
        if (drop.token != token || drop.level != player.level() || drop.level.gameTime - drop.started < 20L) return
        if (!player.isAlive || player.isSpectator || !PlayerHellpodEntity.safeLanding(drop.level, player, drop.point)) {
            cancel(player)
            return
        }
        // Removed before launching, so a failed launch leaves no entry behind.
        pending.remove(player.uuid)
        val capsule = ModEntities.PLAYER_HELLPOD.get().create(drop.level)!!
        if (!capsule.launch(player, drop.point)) {
            capsule.discard()
            BeaconNetwork.CHANNEL.send(PacketTargets.PLAYER.with { player }, DropCancelPacket(token))
        }
        drop.level.chunkSource.removeRegionTicket(ticket, ChunkPos(BlockPos.containing(drop.point)), 2, drop.token, true)
    }

    fun cancel(player: ServerPlayer) {
        val drop = pending.remove(player.uuid) ?: return
        drop.level.chunkSource.removeRegionTicket(ticket, ChunkPos(BlockPos.containing(drop.point)), 2, drop.token, true)
        BeaconNetwork.CHANNEL.send(PacketTargets.PLAYER.with { player }, DropCancelPacket(drop.token))
    }

    @SubscribeEvent
    fun tick(e: ServerTickEvent.Post) {
        // Iterates a copy because cancel and remove change the map.
        for (drop in pending.values.toList()) {
            val p = e.server.playerList.getPlayer(drop.player)
            if (p == null) {
                // The player is offline, so no cancel packet is sent; after 220 ticks only the
                // entry and its ticket are dropped.
                if (drop.level.gameTime - drop.started > 220L) { pending.remove(drop.player); drop.level.chunkSource.removeRegionTicket(ticket, ChunkPos(BlockPos.containing(drop.point)), 2, drop.token, true) }
                continue
            }
            if (!p.isAlive || p.isSpectator || p.level() != drop.level || drop.level.gameTime - drop.started > 220L) cancel(p)
            else { p.fallDistance = 0f; p.deltaMovement = Vec3.ZERO }
        }
    }

    @SubscribeEvent
    fun stop(e: ServerStoppedEvent) = pending.clear()
}
