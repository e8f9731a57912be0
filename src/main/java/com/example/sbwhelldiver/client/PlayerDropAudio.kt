/*
 * Sound composition of the local player's own drop. The entry cues are the "sound_effects" of
 * animation.hellpod.player_entry in the player hellpod's animation file, read through
 * SoundTimeline on each use so a resource reload is picked up.
 */
package com.example.sbwhelldiver.client

object PlayerDropAudio {
    val entryCues: List<SoundTimeline.Cue>
        get() = SoundTimeline.cues("player_hellpod", "animation.hellpod.player_entry")
}
