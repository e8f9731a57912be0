/*
 * Turns the laser sentry's per-tick state into one-shot sound and animation cues by comparing it
 * with what was last seen for that entity. tick keeps a State for each sentry in a weak map, which
 * can drop an entry once nothing else references the entity. On each change, tick cancels the cue
 * of the state being left, schedules the cue of the state being entered, and separately tracks
 * edges of the alarm and hot-firing flags. beamOrigin and beamBounds derive the beam's start and a
 * padded box around it.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.LaserClock
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import java.util.WeakHashMap
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Client-side sound, animation and particle cues driven by the laser sentry's state changes.
 */
object LaserSentryClient {
    /**
     * Holds the values last seen by tick, used to detect edges; exploded latches so self-destruct
     * is cued once.
     */
    private class State {
        var laserState = LaserClock.State.OFF
        var alarm = false
        var hotFiring = false
        var exploded = false
    }

    private val states = WeakHashMap<SentryHellpodEntity, State>()

    fun tick(sentry: SentryHellpodEntity) {
        val state = states.getOrPut(sentry) { State() }
        // Any phase other than ACTIVE counts as OFF, so a sentry leaving ACTIVE gets the stop cues
        // of the state it was in.
        val current = if (sentry.phase == AbstractHellpodEntity.Phase.ACTIVE) sentry.laserState
        else LaserClock.State.OFF
        if (current != state.laserState) {
            // Stop cues run before the new state's start cue; for example, going from WARMING to
            // FIRING cancels the warm-up first.
            if (state.laserState == LaserClock.State.FIRING) {
                SoundTimeline.cancel(sentry, "laser_fire_start")
                cue(sentry, "fire_stop")
            }
            if (state.laserState == LaserClock.State.WARMING) {
                SoundTimeline.cancel(sentry, "laser_warmup")
                cue(sentry, "warmup_stop")
            }
            when (current) {
                LaserClock.State.WARMING -> cue(sentry, "warmup")
                LaserClock.State.FIRING -> cue(sentry, "fire_start")
                LaserClock.State.OVERLOADED -> {
                    cue(sentry, "overheat")
                    sentry.animationInstance?.context?.playAnimation(
                        "animation.laser.overheat",
                        AnimationPlayType.PLAY_ONCE_HOLD, 0
                    )
                }
                else -> Unit
            }
            // Cued only when the laser state leaves OVERLOADED in the same tick the pod is SPENT.
            if (state.laserState == LaserClock.State.OVERLOADED &&
                sentry.phase == AbstractHellpodEntity.Phase.SPENT && !state.exploded
            ) {
                cue(sentry, "self_destruct")
                state.exploded = true
            }
            state.laserState = current
        }

        val alarm = sentry.phase == AbstractHellpodEntity.Phase.ACTIVE && sentry.laserAlarm
        if (alarm != state.alarm) {
            if (alarm) cue(sentry, "alarm_start") else {
                SoundTimeline.cancel(sentry, "laser_alarm_start")
                cue(sentry, "alarm_stop")
            }
            state.alarm = alarm
        }
        // Hot firing is true only while the alarm is on and the laser fires, so losing either one
        // sends the heat stop cue.
        val hotFiring = alarm && current == LaserClock.State.FIRING
        if (hotFiring != state.hotFiring) {
            if (hotFiring) cue(sentry, "heat_fire_start") else {
                SoundTimeline.cancel(sentry, "laser_heat_fire_start")
                cue(sentry, "heat_fire_stop")
            }
            state.hotFiring = hotFiring
        }
        // Runs on every alarm tick, not just on edges, passing 5 when overloaded and 2 otherwise.
        if (alarm) LaserPostVisual.overheat(
            sentry,
            if (current == LaserClock.State.OVERLOADED) 5 else 2
        )

        // Marks the beam's end point every other tick while the beam is cut short.
        if (current == LaserClock.State.FIRING && sentry.beamLength < 199f && sentry.tickCount % 2 == 0) {
            // Beams of length 199 or more get no marker.
            val end = beamOrigin(sentry, 1f)
                .add(sentry.getShootVec("Main", 1f).normalize().scale(sentry.beamLength.toDouble()))
            sentry.level().addParticle(ParticleTypes.END_ROD, end.x, end.y, end.z, 0.0, 0.01, 0.0)
        }
    }

    fun beamOrigin(sentry: SentryHellpodEntity, partial: Float): Vec3 {
        val shoot = sentry.getShootPos("Main", partial)
        val dir = sentry.getShootVec("Main", partial).normalize()
        // Pull the origin back along the shoot direction by the laser backoff.
        return shoot.subtract(dir.scale(sentry.laserBackoff.toDouble()))
    }

    fun beamBounds(sentry: SentryHellpodEntity, partial: Float): AABB? {
        // Returns null when there is no beam: the sentry is not ACTIVE, the laser is not FIRING,
        // or the length is not positive.
        if (sentry.phase != AbstractHellpodEntity.Phase.ACTIVE ||
            sentry.laserState != LaserClock.State.FIRING || sentry.beamLength <= 0f
        ) return null
        val start = beamOrigin(sentry, partial)
        val end = start.add(sentry.getShootVec("Main", partial).normalize().scale(sentry.beamLength.toDouble()))
        // Padding by 0.18 on every side gives width to a beam that runs along a single axis.
        return AABB(start, end).inflate(0.18)
    }

    /**
     * After clearing, the next tick starts every sentry from OFF with all flags false, so a sentry
     * that is already firing is cued again.
     */
    fun clear() { states.clear() }

    private fun cue(sentry: SentryHellpodEntity, event: String) {
        // The event maps to animation.laser.<event> with the key laser_<event>; the key is what
        // cancel later targets, e.g. laser_warmup.
        SoundTimeline.schedule(sentry, "animation.laser.$event", key = "laser_$event")
    }
}
