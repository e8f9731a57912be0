/*
 * The tesla tower's charge cycle. A target starts a CHARGE_TICKS charge; losing it drops the
 * charge. A full charge fires one arc, then the tower cools for COOLDOWN_TICKS before it can
 * charge again. age counts the ticks of the current state; the client ramps its charge glow on it.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.nbt.CompoundTag

class TeslaClock {
    enum class State { IDLE, CHARGING, COOLDOWN }

    var state = State.IDLE
        private set
    var age = 0
        private set

    /** Returns true on the tick the arc fires. */
    fun advance(hasTarget: Boolean): Boolean {
        age++
        when (state) {
            State.IDLE -> if (hasTarget) enter(State.CHARGING)
            State.CHARGING -> if (!hasTarget) enter(State.IDLE) else if (age >= CHARGE_TICKS) { enter(State.COOLDOWN); return true }
            State.COOLDOWN -> if (age >= COOLDOWN_TICKS) enter(State.IDLE)
        }
        return false
    }

    private fun enter(next: State) { state = next; age = 0 }

    fun reset() = enter(State.IDLE)

    fun save(tag: CompoundTag) { tag.putInt("TeslaState", state.ordinal); tag.putInt("TeslaAge", age) }

    fun restore(tag: CompoundTag) {
        state = State.entries[tag.getInt("TeslaState").coerceIn(0, 2)]; age = tag.getInt("TeslaAge")
    }

    companion object {
        const val CHARGE_TICKS = 20
        const val COOLDOWN_TICKS = 20
        const val MAX_VICTIMS = 4
        const val JUMP_RANGE = 4.0
        const val DAMAGE = 12f
    }
}
