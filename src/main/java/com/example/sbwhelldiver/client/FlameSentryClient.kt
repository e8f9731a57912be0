/*
 * Runs client-side flame sentry effects once per tick per sentry. It compares the sentry's current
 * flame state with the state remembered from the previous call, schedules sound cues when the
 * state changes, ticks the jet visual, and emits smoke puffs while igniting. The per-sentry memory
 * is kept in a WeakHashMap so entries can go away with their entity, and clear() drops them all.
 * The three sample counters only increase and are readable from outside.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModParticles

import java.util.WeakHashMap

import net.minecraft.client.Minecraft

object FlameSentryClient {
    @get:JvmName("getSmokeSamples")
    var smokeSamples = 0
        private set
    @get:JvmName("getFlameSamples")
    var flameSamples = 0
        private set
    @get:JvmName("getSootSamples")
    var sootSamples = 0
        private set
    private class State { var phase = FlameClock.State.OFF }
    private val states = WeakHashMap<SentryHellpodEntity, State>()
    private fun cue(sentry: SentryHellpodEntity, event: String) {
        SoundTimeline.schedule(sentry, "animation.flame.$event", tag = "flame_$event")
    }
    fun tick(sentry: SentryHellpodEntity) {
        // Any deployment phase other than ACTIVE counts as OFF, so a sentry leaving ACTIVE
        // mid-spray still gets its stop cues.
        val phase = if (sentry.phase == AbstractHellpodEntity.Phase.ACTIVE) sentry.flameState
        else FlameClock.State.OFF
        // A new entry starts at OFF, so a sentry first seen while SPRAYING immediately queues
        // cooldown_stop and fire_start.
        val state = states.getOrPut(sentry) { State() }
        val old = state.phase
        state.phase = phase
        if (phase != old) {
            // Leaving SPRAYING first cancels any pending fire_start cue by its tag. For example,
            // SPRAYING to OFF gives a cancel, then fire_stop, cooldown_start and finally
            // cooldown_stop.
            if (old == FlameClock.State.SPRAYING) {
                SoundTimeline.cancel(sentry, "flame_fire_start")
                cue(sentry, "fire_stop"); cue(sentry, "cooldown_start")
            }
            if (phase == FlameClock.State.IGNITING) cue(sentry, "ignition")
            if (phase == FlameClock.State.SPRAYING) {
                cue(sentry, "cooldown_stop"); cue(sentry, "fire_start")
            }
            if (phase == FlameClock.State.OFF) cue(sentry, "cooldown_stop")
        }
        FlameJetVisual.tick(sentry)
        // Spraying adds no smoke here and only bumps the flame counter.
        if (phase == FlameClock.State.SPRAYING) {
            flameSamples++; return
        }
        if (phase != FlameClock.State.IGNITING) return
        val muzzle = sentry.getShootPos("Main", 1.0f); val dir = sentry.getShootVec("Main", 1.0f).normalize()
        // Ignition smoke puffs spaced along the muzzle axis
        repeat(4) {
            // The puffs sit 0, 0.12, 0.24 and 0.36 blocks out from the muzzle. Each moves at 0.12
            // along the aim with a 0.005 upward drift.
            val p = muzzle.add(dir.scale(it * 0.12)); val v = dir.scale(0.12).add(0.0, 0.005, 0.0)
            Minecraft.getInstance().particleEngine.createParticle(
                ModParticles.IGNITION_SMOKE.get(), p.x, p.y, p.z, v.x, v.y, v.z,
            ); smokeSamples++
        }
    }
    fun clear() { states.clear() }
}
