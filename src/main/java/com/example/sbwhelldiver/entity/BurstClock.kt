/*
 * Paces weapons that fire in bursts (cannons, mortars): burstSize shots burstInterval ticks apart,
 * then burstPause ticks before the next burst. Times are doubles so a config-scaled interval keeps
 * its fraction while the weapon keeps firing; at most one shot is given per tick.
 */
package com.example.sbwhelldiver.entity

class BurstClock {
    /** Shots left in the burst under way; 0 means the next shot starts a new burst. */
    var remaining = 0
        private set
    private var nextShot = 0.0

    /** 1 when a shot is due this tick, else 0. */
    fun advance(burstSize: Int, interval: Double, pause: Double, gameTime: Long): Int {
        if (gameTime < nextShot) return 0
        if (remaining <= 0) remaining = burstSize.coerceAtLeast(1)
        remaining--
        // Continuous fire schedules from the due time, so fractions are kept; after idle time the
        // schedule starts again from now.
        val from = if (nextShot + 1.0 > gameTime) nextShot else gameTime.toDouble()
        nextShot = from + (if (remaining > 0) interval else pause).coerceAtLeast(1.0)
        return 1
    }

    /** Ticks until the next shot may fire; 0 when it is due. */
    fun cooldownTicks(gameTime: Long): Double = (nextShot - gameTime).coerceAtLeast(0.0)

    fun reset() { remaining = 0; nextShot = 0.0 }

    fun restore(remaining: Int, cooldownTicks: Double, gameTime: Long) {
        this.remaining = remaining
        nextShot = gameTime + cooldownTicks
    }
}
