/*
 * The gatling's barrel cluster. While spinning it speeds up toward the rate the gun's rpm asks
 * for, and coasts down when spin stops. Each of the SLOTS barrels that passes the firing position
 * while spinning is one shot, so the fire rate follows the rotor's speed.
 */
package com.example.sbwhelldiver.entity

class RotorClock {
    /** Rotor angle in degrees, 0 until 360. */
    var angle = 0.0
    /** Degrees turned per tick. */
    var speed = 0.0

    /**
     * Turns the rotor one tick and returns how many barrels passed the firing position; 0 when not
     * spinning. Full speed is rpm / 1200 barrels a tick, reached after SPIN_UP_TICKS.
     */
    fun advance(spin: Boolean, rpm: Int): Int {
        val full = rpm.coerceAtLeast(0) / 1200.0 * SLOT_DEGREES
        val step = full / SPIN_UP_TICKS
        speed = if (spin) (speed + step).coerceAtMost(full) else (speed - step).coerceAtLeast(0.0)
        val before = angle
        val turned = before + speed
        angle = turned % 360.0
        return if (spin) (Math.floor(turned / SLOT_DEGREES) - Math.floor(before / SLOT_DEGREES)).toInt() else 0
    }

    companion object {
        const val SLOTS = 6
        const val SLOT_DEGREES = 360.0 / SLOTS
        const val SPIN_UP_TICKS = 10.0
    }
}
