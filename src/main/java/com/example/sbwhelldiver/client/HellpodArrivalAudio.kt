/*
 * Makes sure each hellpod entity's incoming and impact sound sequences are scheduled at most once,
 * remembered per entity in a WeakHashMap. Impact stops the descent sounds before the landing cues
 * start.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.PlayerHellpodEntity

import java.util.WeakHashMap

import net.minecraft.world.entity.Entity

/** Deployment-phase sound compositions, driven by animation cues. */
object HellpodArrivalAudio {
    private class State(var incoming: Boolean = false, var impacted: Boolean = false)

    private val states = WeakHashMap<Entity, State>()

    fun incoming(entity: Entity, age: Int) {
        val state = states.getOrPut(entity) { State() }
        /**
         * Once impact has happened, a late incoming call is ignored, so entry audio cannot restart
         * after landing.
         */
        if (state.incoming || state.impacted) return
        state.incoming = true
        val player = entity as? PlayerHellpodEntity
        /**
         * The local player's own pod uses PlayerDropAudio's entry cues. Every other pod uses only
         * the retro landing preview cues timed at or before 0.3.
         */
        val cues = if (player != null && PlayerDropClient.belongsToLocalPlayer(player)) {
            PlayerDropAudio.entryCues
        } else {
            SoundTimeline.cues(entity, "animation.hellpod.retro_landing_preview")
                .filter { it.time <= 0.3 }
        }
        SoundTimeline.schedule(entity, cues, age, "entry", catchUp = true)
    }

    fun stopDescent(entity: Entity) {
        SoundTimeline.cancel(entity, "entry")
        SoundTimeline.cancel(entity, "player_retro")
        // Besides the scheduled entry and player_retro cues, this stops any sound already playing
        // whose id starts with one of the four descent prefixes.
        SoundTimeline.stopMatching(entity, if (entity is PlayerHellpodEntity) 2 else 0) {
            it.startsWith("sfx_hellpod_entry_") || it.startsWith("sfx_hellpod_player_") ||
                it.startsWith("sfx_hellpod_retro") || it.startsWith("sfx_hellpod_thruster")
        }
    }

    fun impact(entity: Entity, age: Int = 0, catchUp: Boolean = false) {
        val state = states.getOrPut(entity) { State() }
        if (state.impacted) return
        state.impacted = true
        // Descent audio is cut before the impact cues are scheduled, so the two do not overlap.
        stopDescent(entity)
        SoundTimeline.schedule(entity, "animation.hellpod.impact", age, catchUp = catchUp)
    }

    fun clear() = states.clear()
}
