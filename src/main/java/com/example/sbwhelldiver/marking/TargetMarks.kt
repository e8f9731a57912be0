/*
 * Keeps at most one target mark per player and shares the marks with clients in the same
 * dimension. A client-sent eye ray enters through input(), which throttles and validates it. It
 * then either cancels the player's mark or traces blocks and entities to store a new one, then
 * sends a snapshot and a feedback sound. Each server tick drops marks whose level is gone or whose
 * entity target no longer resolves, and resends snapshots. Sentries call preferred() to choose
 * which stored mark to engage.
 */
package com.example.sbwhelldiver.marking

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.MarkFeedbackPacket
import com.example.sbwhelldiver.network.MarkSnapshotPacket
import com.example.sbwhelldiver.network.PacketTargets
import java.util.UUID
import kotlin.math.abs
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.server.ServerStoppedEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent

@EventBusSubscriber(modid = "sbw_helldiver")
object TargetMarks {
    /**
     * RANGE is the trace length in blocks; LIFETIME is in game ticks.
     */
    const val RANGE = 300.0
    const val LIFETIME = 160
    /**
     * A null target means a fixed location mark that uses fixed; entity marks still store the hit
     * position, but point() ignores it. serial rises with each put, so a larger value means a
     * newer mark.
     */
    data class Mark(val owner: UUID, val dimension: ResourceKey<Level>, val target: UUID?, val fixed: Vec3, val created: Long, val expires: Long, val serial: Long)
    /**
     * entityId is -1 and icon is empty when no entity resolves; remaining counts ticks until
     * expiry.
     */
    data class View(val owner: UUID, val serial: Long, val entityId: Int, val target: UUID?, val point: Vec3, val hostile: Boolean, val name: Component, val remaining: Int, val icon: String = "")

    /**
     * Keyed by owner, so a new put replaces that player's previous mark.
     */
    private val marks = linkedMapOf<UUID, Mark>()
    /**
     * Game time of each player's last accepted input, used by the 3-tick throttle.
     */
    private val lastInput = linkedMapOf<UUID, Long>()
    private var serial = 0L

    fun resolve(level: ServerLevel, m: Mark): Entity? = m.target?.let(level::getEntity)
    /**
     * A null result means the mark is stale: its entity is unloaded, dead or removed. current(),
     * all() and tick() rely on this.
     */
    fun point(level: ServerLevel, m: Mark): Vec3? = if (m.target == null) m.fixed else resolve(level, m)?.takeIf { it.isAlive && !it.isRemoved }?.boundingBox?.center
    fun current(level: ServerLevel, owner: UUID): Mark? = marks[owner]?.takeIf { it.dimension == level.dimension() && point(level, it) != null }
    /**
     * Filters by dimension and live point only, not by expiry; visible() handles expiry.
     */
    fun all(level: ServerLevel) = marks.values.filter { it.dimension == level.dimension() && point(level, it) != null }

    fun put(level: ServerLevel, owner: UUID, target: Entity?, position: Vec3): Mark {
        // At gameTime 1000 the mark expires at 1160; the pre-increment makes the first serial 1.
        val mark = Mark(owner, level.dimension(), target?.uuid, position, level.gameTime, level.gameTime + LIFETIME, ++serial)
        marks[owner] = mark
        return mark
    }

    /**
     * Expiry only hides a mark from views and cancelling. It leaves the map on replacement, cancel
     * or logout, or in tick() once point() returns null.
     */
    fun visible(level: ServerLevel, m: Mark) = m.expires > level.gameTime
    fun cancel(owner: UUID) = marks.remove(owner)
    fun clear() { marks.clear(); lastInput.clear() }

    fun trace(level: ServerLevel, player: LivingEntity, start: Vec3, direction: Vec3): Pair<Entity?, Vec3>? {
        val end = start.add(direction.scale(RANGE))
        val hit = level.clip(ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player))
        var entity: Entity? = null
        var pos = hit.location
        // Squared distance to the block hit, or RANGE² on a miss, so an entity must be closer than
        // the block to win.
        var distance = if (hit.type == HitResult.Type.MISS) RANGE * RANGE else start.distanceToSqr(hit.location)
        // Candidates are living entities or hellpods other than the player that are alive, not
        // spectating, not removed and not sharing the player's vehicle.
        for (candidate in level.getEntities(player, AABB(start, end).inflate(1.0)) { (it is LivingEntity || it is AbstractHellpodEntity) && it != player && it.isAlive && !it.isSpectator && !it.isRemoved && !it.isPassengerOfSameVehicle(player) }) {
            val box = candidate.boundingBox.inflate(0.12)
            // Boxes grow by 0.12 so aiming is forgiving; a ray starting inside a box counts as
            // distance 0.
            val candidatePoint = if (box.contains(start)) start else box.clip(start, end).orElse(null) ?: continue
            val d = start.distanceToSqr(candidatePoint)
            // The entity's box centre replaces the exact hit point.
            if (d < distance) { distance = d; entity = candidate; pos = candidate.boundingBox.center }
        }
        // Returns null only when neither a block nor an entity was hit.
        return if (entity == null && hit.type == HitResult.Type.MISS) null else entity to pos
    }

    fun input(player: ServerPlayer, start: Vec3, direction: Vec3, cancelCurrent: Boolean) {
        val level = player.serverLevel()
        val now = level.gameTime
        if (!MarkSettings.get(level.server).enabled) return
        if (java.lang.Boolean.getBoolean("sbw_helldiver.markSmokeTest")) LOGGER.info("MARK_SERVER playerEye={} start={} dir={} cancel={}", player.eyePosition, start, direction, cancelCurrent)
        // NaN or infinite input is rejected, and direction must be a unit vector: lengthSqr within
        // 0.99 to 1.01.
        if (!player.isAlive || player.isSpectator || !finite(start) || !finite(direction) || direction.lengthSqr() !in 0.99..1.01) return
        // 144 is 12², so the ray must start within 12 blocks of the eyes.
        if (start.distanceToSqr(player.eyePosition) > 144.0) return
        // Ignore inputs arriving less than 3 ticks after the previous one
        if (lastInput[player.uuid]?.let { now - it < 3L } == true) return
        // Recorded before the cancel or trace outcome, so rejected attempts still count toward the
        // throttle.
        lastInput[player.uuid] = now
        val old = current(level, player.uuid)
        // Sound codes: 0 enemy, 1 other entity, 2 location, 3 cancel.
        var sound = 3
        // If there is no visible mark, a cancel request falls through to placing a new mark.
        if (cancelCurrent && old != null && visible(level, old)) {
            // Only cancel when the player is looking at (or standing on) the existing mark
            val toMark = point(level, old)!!.subtract(start)
            // A dot product above 0.985 is roughly within 10 degrees, and within 1 block always
            // counts. Otherwise it returns with no sync or sound.
            if (toMark.lengthSqr() < 1.0 || toMark.normalize().dot(direction) > 0.985) cancel(player.uuid) else return
        } else {
            val hit = trace(level, player, start, direction)
            if (java.lang.Boolean.getBoolean("sbw_helldiver.markSmokeTest")) LOGGER.info("MARK_HIT {}", hit)
            if (hit == null) return
            put(level, player.uuid, hit.first, hit.second)
            sound = if (hit.first is Enemy) 0 else if (hit.first == null) 2 else 1
        }
        sync(level)
        // Feedback goes to every player in the dimension, not only the marker.
        BeaconNetwork.CHANNEL.send(PacketTargets.DIMENSION.with { level.dimension() }, MarkFeedbackPacket(sound))
    }

    /**
     * Comparisons with NaN are false and infinities exceed MAX_VALUE, so both fail.
     */
    private fun finite(v: Vec3) = abs(v.x) <= Double.MAX_VALUE && abs(v.y) <= Double.MAX_VALUE && abs(v.z) <= Double.MAX_VALUE
    private fun compatible(sentry: SentryHellpodEntity, m: Mark): Boolean {
        // A sentry without a player owner accepts any mark. A mark whose owner is offline is
        // refused. Otherwise the mark must be the owner's own, the owner must have no team, or the
        // two players must be allied.
        val owner = sentry.owner as? Player ?: return true
        val marker = (sentry.level() as ServerLevel).server.playerList.getPlayer(m.owner) ?: return false
        return marker.uuid == owner.uuid || owner.team == null || owner.isAlliedTo(marker)
    }
    fun preferred(sentry: SentryHellpodEntity): Mark? {
        if ((sentry.level() as? ServerLevel)?.let { MarkSettings.get(it.server).enabled } == false) return null
        val level = sentry.level() as? ServerLevel ?: return null
        // Reversed, this puts the sentry owner's marks first, then newer serials. An own mark with
        // serial 5 beats another player's mark with serial 9.
        val order = compareBy<Mark> { it.owner == sentry.owner?.uuid }.then(compareBy { it.serial })
        return all(level).asSequence().filter { compatible(sentry, it) }.sortedWith(order.reversed()).firstOrNull {
            // Location marks only suit mortar sentries that can reach the point; entity marks need
            // a living target that the sentry accepts.
            if (it.target == null) sentry.profile.isMortar && sentry.markPointInRange(it.fixed)
            else (resolve(level, it) as? LivingEntity)?.let { target -> sentry.validTarget(target, true) } == true
        }
    }

    fun views(level: ServerLevel) = all(level).filter { visible(level, it) }.map { m ->
        val entity = resolve(level, m)
        // point() is non-null here because all() already filtered out stale marks.
        View(m.owner, m.serial, entity?.id ?: -1, m.target, point(level, m)!!, entity is Enemy, entity?.displayName ?: Component.translatable("hud.sbw_helldiver.special_location"), (m.expires - level.gameTime).toInt(), entity.let { if (it is AbstractHellpodEntity && !it.profile.isSupply) "textures/item/${it.profile.id}_stratagem.png" else "" })
    }
    fun sync(level: ServerLevel) { BeaconNetwork.CHANNEL.send(PacketTargets.DIMENSION.with { level.dimension() }, MarkSnapshotPacket(level.dimension().location(), views(level))) }

    /**
     * Removes stale marks and records their level as changed. A level also counts as changed on
     * the exact tick one of its marks expires, so the hide reaches clients at once.
     */
    @SubscribeEvent fun tick(e: ServerTickEvent.Post) {
        val changed = mutableSetOf<ServerLevel>()
        val iterator = marks.entries.iterator()
        while (iterator.hasNext()) {
            val m = iterator.next().value
            val level = e.server.getLevel(m.dimension)
            if (level == null || point(level, m) == null) {
                iterator.remove()
                level?.let(changed::add)
            } else if (level.gameTime == m.expires) changed.add(level)
        }
        // Resync changed levels immediately, others every second tick while they have visible marks
        e.server.allLevels.forEach {
            if (it in changed || ((it.gameTime % 2L == 0L) && all(it).any { m -> visible(it, m) })) sync(it)
        }
    }
    /**
     * Drops the player's mark and throttle entry, then resyncs the level where that mark lived.
     */
    private fun leaving(player: Player) { val server = player.server ?: return; val old = cancel(player.uuid); lastInput.remove(player.uuid); old?.let { server.getLevel(it.dimension)?.let(::sync) } }
    @SubscribeEvent fun logout(e: PlayerEvent.PlayerLoggedOutEvent) = leaving(e.entity)
    /**
     * After clearing the old mark, sends the snapshot of the new level to its players.
     */
    @SubscribeEvent fun dimension(e: PlayerEvent.PlayerChangedDimensionEvent) { leaving(e.entity); (e.entity as? ServerPlayer)?.let { sync(it.serverLevel()) } }
    /**
     * Sends settings first, then the current snapshot for the joined level.
     */
    @SubscribeEvent fun login(e: PlayerEvent.PlayerLoggedInEvent) { (e.entity as? ServerPlayer)?.let { MarkSettings.sync(it); sync(it.serverLevel()) } }
    /**
     * Empties both maps so no marks carry over to the next server start.
     */
    @SubscribeEvent fun stop(e: ServerStoppedEvent) = clear()
}
