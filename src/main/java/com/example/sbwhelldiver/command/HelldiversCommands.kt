/*
 * Registers the operator-only "helldivers" command tree when commands are registered, with three
 * branches: stratagem cooldown switching, forced hellpod drops, and a server-wide marking flag.
 * The cooldown and drop branches pass the target players to private helpers that loop over them,
 * report each player's outcome to the command source, and return a count as the command result.
 * The drop helper searches up to 25 spiral points around an origin for a landing spot. It accepts
 * a point only when the ground is safe, the spot is not already reserved, and no live hellpod is
 * close by. Marking reads and writes MarkSettings directly.
 */
package com.example.sbwhelldiver.command

import com.example.sbwhelldiver.entity.PlayerDrops
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.marking.MarkSettings
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import com.mojang.brigadier.arguments.BoolArgumentType
import com.mojang.brigadier.context.CommandContext
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.commands.arguments.coordinates.Vec3Argument
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.RegisterCommandsEvent

@EventBusSubscriber(modid = "sbw_helldiver")
object HelldiversCommands {
    @SubscribeEvent
    fun register(e: RegisterCommandsEvent) {
        // Bare "cooldown" targets the executor, and playerOrException makes it fail when the
        // source is not a player. Passing players without "set" sends a null flag, so each
        // player's current state is flipped. "set <enabled>" applies the given value to the
        // executor or to the listed players.
        e.dispatcher.register(
            Commands.literal("helldivers")
                .requires { it.hasPermission(2) }
                .then(
                    Commands.literal("cooldown")
                        .executes { c ->
                            cooldown(c, listOf(c.source.playerOrException), null)
                        }
                        .then(
                            Commands.argument("players", EntityArgument.players())
                                .executes { c ->
                                    cooldown(c, EntityArgument.getPlayers(c, "players"), null)
                                }
                        )
                        .then(
                            Commands.literal("set")
                                .then(
                                    Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes { c ->
                                            cooldown(c, listOf(c.source.playerOrException), BoolArgumentType.getBool(c, "enabled"))
                                        }
                                        .then(
                                            Commands.argument("players", EntityArgument.players())
                                                .executes { c ->
                                                    cooldown(c, EntityArgument.getPlayers(c, "players"), BoolArgumentType.getBool(c, "enabled"))
                                                }
                                        )
                                )
                        )
                )
                .then(
                    Commands.literal("drop")
                        .then(
                            Commands.argument("players", EntityArgument.players())
                                .executes { c -> drop(c, null) }
                                .then(
                                    Commands.argument("pos", Vec3Argument.vec3())
                                        .executes { c -> drop(c, Vec3Argument.getVec3(c, "pos")) }
                                )
                        )
                )
                .then(
                    Commands.literal("marking")
                        .executes { c ->
                            c.source.sendSuccess({
                                // Reports the current flag held by MarkSettings for this server
                                // without changing it, and the false flag keeps the report from
                                // being broadcast.
                                Component.translatable(
                                    "commands.sbw_helldiver.marking.status",
                                    MarkSettings.get(c.source.server).enabled
                                )
                            }, false)
                            // Always returns 1 as the command result.
                            1
                        }
                        .then(
                            Commands.argument("enabled", BoolArgumentType.bool())
                                .executes { c ->
                                    val enabled = BoolArgumentType.getBool(c, "enabled")
                                    // The new value is stored for the whole server, not per
                                    // player.
                                    MarkSettings.set(c.source.server, enabled)
                                    // Passing true lets this change be broadcast to other
                                    // operators, unlike the status query above.
                                    c.source.sendSuccess({
                                        Component.translatable("commands.sbw_helldiver.marking.set", enabled)
                                    }, true)
                                    1
                                }
                        )
                )
        )
    }

    /**
     * Returns players.size, which counts every target, including any whose value did not actually
     * change.
     */
    private fun cooldown(c: CommandContext<CommandSourceStack>, players: Collection<ServerPlayer>, enabled: Boolean?): Int {
        players.forEach { player ->
            val value = enabled ?: !StratagemCooldowns.state(player).enabled
            StratagemCooldowns.setEnabled(player, value)
            c.source.sendSuccess({
                Component.translatable(
                    "commands.sbw_helldiver.cooldown.set",
                    player.displayName,
                    Component.translatable(if (value) "options.on" else "options.off")
                )
            }, true)
        }
        return players.size
    }

    /**
     * Returns the number of drops that PlayerDrops.prepare accepted, so the result is 0 when every
     * player was skipped or found no ground.
     */
    private fun drop(c: CommandContext<CommandSourceStack>, at: Vec3?): Int {
        var count = 0
        for (player in EntityArgument.getPlayers(c, "players")) {
            // Players who are dead, spectating, already riding a hellpod, or who have a pending
            // drop are reported as unavailable and skipped.
            if (!player.isAlive || player.isSpectator || player.vehicle is PlayerHellpodEntity || PlayerDrops.pending(player.uuid) != null) {
                c.source.sendFailure(Component.translatable("commands.sbw_helldiver.drop.unavailable", player.displayName))
                continue
            }

            // Without a position each player drops in their own level. With a position everyone
            // drops in the command source's level, which may differ from the player's.
            val level = if (at == null) player.serverLevel() else c.source.level
            val origin = at ?: player.position()
            var landing: Vec3? = null
            // Golden-angle spiral search for a free landing spot around the origin
            for (i in 0 until 25) {
                // Candidate 0 sits on the origin itself. Each later candidate turns by a fixed
                // angle and moves outward as 4·√i, so i = 1 is 4 blocks out and i = 24 is about
                // 19.6 blocks out.
                val angle = i * 2.399963229728653
                val radius = if (i == 0) 0.0 else 4.0 * sqrt(i.toDouble())
                val x = origin.x + cos(angle) * radius
                val z = origin.z + sin(angle) * radius
                // Candidates outside the world border are skipped without counting as failures.
                if (!level.worldBorder.isWithinBounds(BlockPos.containing(x, origin.y, z))) continue
                // Loads the chunk first so that the heightmap read below reflects real terrain.
                level.getChunk(BlockPos.containing(x, origin.y, z))
                // Only the first candidate of an explicit position keeps its given height. Every
                // other candidate is placed on the highest motion-blocking block, ignoring leaves.
                val y = if (at != null && i == 0) origin.y
                    else level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Math.floor(x).toInt(), Math.floor(z).toInt()).toDouble()
                val landingPoint = Vec3(x, y, z)
                // The hellpod check spans 3 blocks sideways and 1500 blocks up and down, so a pod
                // still falling far above the point also blocks it.
                if (
                    PlayerHellpodEntity.safeLanding(level, player, landingPoint) &&
                    !PlayerDrops.reserved(level, landingPoint) &&
                    level.getEntitiesOfClass(
                        PlayerHellpodEntity::class.java,
                        AABB(landingPoint, landingPoint).inflate(3.0, 1500.0, 3.0)
                    ) { !it.isRemoved }.isEmpty()
                ) {
                    landing = landingPoint
                    break
                }
            }

            // When prepare returns false, the player gets no message and is not counted.
            if (landing == null) {
                c.source.sendFailure(Component.translatable("commands.sbw_helldiver.drop.no_ground", player.displayName))
            } else if (PlayerDrops.prepare(player, level, landing)) {
                count++
                c.source.sendSuccess({ Component.translatable("commands.sbw_helldiver.drop.success", player.displayName) }, true)
            }
        }
        return count
    }
}
