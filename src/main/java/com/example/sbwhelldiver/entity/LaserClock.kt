/*
 * The laser sentry's firing cycle and heat. With a target it warms up, then fires while the beam
 * is aligned, heating a little every firing tick and hurting on every PULSE_TICKS-th one. Heat
 * bleeds off at the cooling rate whenever it does not fire. At MAX_HEAT it overloads: it stops
 * firing and, after OVERLOAD_TICKS, reports destroyNow, and the sentry blows itself up.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.nbt.CompoundTag

class LaserClock {
    enum class State { OFF, WARMING, FIRING, OVERLOADED }

    var state = State.OFF
        private set
    var heat = 0.0
        private set
    /** Ticks spent in the current state. */
    private var ticks = 0
    /** True on the firing ticks that deal damage. */
    var damagePulse = false
        private set
    val destroyNow: Boolean get() = state == State.OVERLOADED && ticks >= OVERLOAD_TICKS

    /** Returns whether the beam fires this tick. */
    fun advance(hasTarget: Boolean, aligned: Boolean, cooling: Double): Boolean {
        damagePulse = false
        ticks++
        val next = when {
            state == State.OVERLOADED -> State.OVERLOADED
            !hasTarget -> State.OFF
            state == State.OFF -> State.WARMING
            state == State.WARMING && ticks >= WARMUP_TICKS && aligned -> State.FIRING
            // A firing beam that loses alignment drops back to a warm laser that fires again
            // as soon as it is aligned.
            state == State.FIRING && !aligned -> State.WARMING
            else -> state
        }
        if (next != state) { if (!(state == State.FIRING && next == State.WARMING)) ticks = 0; state = next }
        if (state != State.FIRING) { heat = (heat - cooling).coerceAtLeast(0.0); return false }
        damagePulse = ticks % PULSE_TICKS == 0
        heat += HEAT_PER_TICK
        if (heat >= MAX_HEAT) { heat = MAX_HEAT; state = State.OVERLOADED; ticks = 0 }
        return true
    }

    fun stop() { state = State.OFF; ticks = 0; damagePulse = false }

    fun save(tag: CompoundTag) {
        tag.putInt("LaserState", state.ordinal); tag.putDouble("LaserHeat", heat); tag.putInt("LaserTicks", ticks)
    }

    fun restore(tag: CompoundTag) {
        state = State.entries[tag.getInt("LaserState").coerceIn(0, 3)]
        heat = tag.getDouble("LaserHeat").coerceIn(0.0, MAX_HEAT); ticks = tag.getInt("LaserTicks")
    }

    companion object {
        const val BEAM_RANGE = 200.0
        const val DIRECT_DAMAGE = 6f
        const val MAX_HEAT = 250.0
        const val WARNING_HEAT = 200.0
        const val HEAT_PER_TICK = 1.0
        const val WARMUP_TICKS = 10
        const val PULSE_TICKS = 4
        const val OVERLOAD_TICKS = 60

        /**
         * Heat shed per tick: 0.5 in a temperate biome (0.8), less in hotter biomes, more in cold
         * ones, and halved in the Nether.
         */
        fun coolingRate(nether: Boolean, temperature: Float): Double =
            (1.3 - temperature.coerceIn(0f, 2f)).coerceAtLeast(0.1) * (if (nether) 0.5 else 1.0)
    }
}
