/*
 * Plays the sound cues of the mod's animations. Cues come from the "sound_effects" keyframes of
 * assets/sbw_helldiver/animations/<entity type>.animation.json (then hellpod.animation.json), as
 * time in seconds -> {"effect": sound id}. schedule turns them into client ticks counted from now,
 * minus the age already elapsed: cues already past are dropped, played at once with catchUp, or
 * played at once when at most 4 ticks late with filtered. A key lets cancel drop pending cues;
 * stopMatching stops sounds already playing by id, after fadeTicks.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.minecraft.world.entity.Entity
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.client.event.ClientTickEvent

/**
 * Keeps its own tick counter, which only unpaused client ticks advance, so cue delays and stop
 * times count ticks the player saw. Callers add cues to the pending list or mark playing ones to
 * stop. Each tick then starts due cues as sounds at the entity's current position and drops
 * playing entries that ended, reached their stop tick or lost their entity. Leaving the world
 * empties both lists, while parsed animation files stay cached.
 */
@EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object SoundTimeline {
    /**
     * time is in seconds as written in the JSON; schedule converts it at 20 ticks per second.
     */
    data class Cue(val time: Double, val sound: String)

    /**
     * at is an absolute value of now; key is the only field cancel matches besides the entity.
     */
    private class Pending(val entity: Entity, val at: Long, val sound: String, val key: String?)
    /**
     * Long.MAX_VALUE means play until the sound ends; stopMatching can only lower stopAt.
     */
    private class Playing(val entity: Entity, val sound: String, val instance: SoundInstance, var stopAt: Long = Long.MAX_VALUE)

    private var now = 0L
    private val pending = mutableListOf<Pending>()
    private val playing = mutableListOf<Playing>()
    /** Animation name -> cues, per animation file path; a missing file caches as empty. */
    private val files = HashMap<String, Map<String, List<Cue>>>()

    fun cues(entity: Entity, animation: String): List<Cue> =
        cues(BuiltInRegistries.ENTITY_TYPE.getKey(entity.type).path, animation)

    /**
     * The model's own file wins; hellpod.animation.json is searched for the same animation name
     * only when the model's file lacks it.
     */
    fun cues(model: String, animation: String): List<Cue> =
        file(model)[animation] ?: file("hellpod")[animation] ?: emptyList()

    /**
     * The cues are stored under tag, which defaults to key.
     */
    fun schedule(
        entity: Entity, animation: String, age: Int = 0, key: String? = null,
        catchUp: Boolean = false, filtered: Boolean = false, tag: String? = key,
    ) = schedule(entity, cues(entity, animation), age, tag, catchUp, filtered)

    fun schedule(entity: Entity, cues: List<Cue>, age: Int = 0, key: String? = null, catchUp: Boolean = false, filtered: Boolean = false) {
        for (cue in cues) {
            // Example: a cue at 1.5 s is 30 ticks, so with age 34 the delay is -4. It plays with
            // catchUp or filtered. With age 35 (delay -5), only catchUp keeps it.
            val delay = Math.round(cue.time * 20.0) - age
            if (delay < 0 && !catchUp && !(filtered && delay >= -4)) continue
            // Late cues are clamped to now and so play on the next processed tick.
            pending += Pending(entity, now + maxOf(0L, delay), cue.sound, key)
        }
    }

    /**
     * Only pending cues are dropped; sounds already started need stopMatching.
     */
    fun cancel(entity: Entity, key: String) {
        pending.removeIf { it.entity === entity && it.key == key }
    }

    fun stopMatching(entity: Entity, fadeTicks: Int = 0, match: (String) -> Boolean) {
        // minOf keeps an earlier stop. With fadeTicks 0 the sound stops on the next tick, once now
        // has advanced.
        playing.filter { it.entity === entity && match(it.sound) }.forEach { it.stopAt = minOf(it.stopAt, now + fadeTicks) }
    }

    @SubscribeEvent
    fun tick(event: ClientTickEvent.Post) {
        val minecraft = Minecraft.getInstance()
        if (minecraft.isPaused) return
        // now advances before the level check, so it also counts ticks spent outside a world.
        now++
        if (minecraft.level == null) { pending.clear(); playing.clear(); return }
        val sounds = minecraft.soundManager
        pending.removeIf { it.entity.isRemoved }
        // Due cues are collected first, then removed, so the list is not changed while being
        // iterated.
        val due = pending.filter { it.at <= now }
        pending.removeAll(due)
        for (cue in due) {
            // An id without a namespace is taken from sbw_helldiver.
            val id = if (':' in cue.sound) ResourceLocation.parse(cue.sound) else ResourceLocation.fromNamespaceAndPath("sbw_helldiver", cue.sound)
            val e = cue.entity
            // The position is fixed where the entity stood when the cue fired and does not follow
            // it.
            val instance = SimpleSoundInstance(id, SoundSource.NEUTRAL, 1f, 1f, RandomSource.create(), false, 0,
                SoundInstance.Attenuation.LINEAR, e.x, e.y, e.z, false)
            sounds.play(instance)
            playing += Playing(e, cue.sound, instance)
        }
        playing.removeIf {
            val stop = it.stopAt <= now || it.entity.isRemoved
            if (stop) sounds.stop(it.instance)
            // Entries also leave once the sound manager no longer reports the instance active.
            stop || !sounds.isActive(it.instance)
        }
    }

    private fun file(model: String): Map<String, List<Cue>> = files.getOrPut(model) {
        // This return exits file without caching, so the lookup is retried once a resource manager
        // exists.
        val resources = Minecraft.getInstance().resourceManager ?: return emptyMap()
        try {
            resources.openAsReader(ResourceLocation.fromNamespaceAndPath("sbw_helldiver", "animations/$model.animation.json")).use { reader ->
                val animations = JsonParser.parseReader(reader).asJsonObject.getAsJsonObject("animations") ?: JsonObject()
                animations.entrySet().associate { (name, body) ->
                    val effects = body.asJsonObject.getAsJsonObject("sound_effects") ?: JsonObject()
                    name to effects.entrySet().flatMap { (time, value) ->
                        val list = if (value.isJsonArray) value.asJsonArray.toList() else listOf(value)
                        // A non-numeric time key or a missing effect throws, so the whole file is
                        // logged and cached as empty.
                        list.map { Cue(time.toDouble(), it.asJsonObject.get("effect").asString) }
                    }.sortedBy { it.time }
                }
            }
        } catch (missing: IOException) {
            // A missing file is cached as empty and never read again.
            emptyMap()
        } catch (bad: RuntimeException) {
            LOGGER.warn("Bad animation file {}: {}", model, bad.toString())
            emptyMap()
        }
    }
}
