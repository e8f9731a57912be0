/*
 * The flame sentry's cycle. An aimed target with fuel left lights the igniter; after
 * IGNITION_TICKS it sprays for as long as it stays aimed and fuelled. When the spray stops it
 * cools for COOLDOWN_TICKS, during which it may spray again at once, and then goes out. States
 * are dated by game time, and saving keeps their age.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.nbt.CompoundTag

class FlameClock {
    enum class State { OFF, IGNITING, SPRAYING, COOLING }

    var state = State.OFF
        private set
    private var since = 0L

    /** Returns whether the jet sprays this tick; each spray costs FUEL_PER_TICK. */
    fun advance(gameTime: Long, hasTarget: Boolean, aligned: Boolean, fuel: Int): Boolean {
        val ready = hasTarget && aligned && fuel >= FUEL_PER_TICK
        val age = gameTime - since
        when (state) {
            State.OFF -> if (ready) enter(State.IGNITING, gameTime)
            State.IGNITING -> if (!hasTarget || fuel < FUEL_PER_TICK) enter(State.OFF, gameTime)
                else if (age >= IGNITION_TICKS && aligned) enter(State.SPRAYING, gameTime)
            State.SPRAYING -> if (!ready) enter(State.COOLING, gameTime)
            State.COOLING -> if (ready) enter(State.SPRAYING, gameTime) else if (age >= COOLDOWN_TICKS) enter(State.OFF, gameTime)
        }
        return state == State.SPRAYING
    }

    private fun enter(next: State, gameTime: Long) { state = next; since = gameTime }

    fun reset() { state = State.OFF; since = 0L }

    fun save(tag: CompoundTag, gameTime: Long) {
        tag.putInt("FlameState", state.ordinal); tag.putLong("FlameStateAge", gameTime - since)
    }

    fun restore(tag: CompoundTag, gameTime: Long) {
        state = State.entries[tag.getInt("FlameState").coerceIn(0, 3)]; since = gameTime - tag.getLong("FlameStateAge")
    }

    companion object {
        const val RANGE = 12.0
        const val FUEL_PER_TICK = 2
        const val IGNITION_TICKS = 10
        const val COOLDOWN_TICKS = 20
    }
}
