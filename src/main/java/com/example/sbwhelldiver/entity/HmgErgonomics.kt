/*
 * How fast a heavy weapon's aim closes on where it is asked to point. Each tick it covers the
 * ergonomics share (in percent) of the gap, at least the minimum closing speed, and never more
 * than its top slew speed, which grows with ergonomics and the speed multiplier.
 */
package com.example.sbwhelldiver.entity

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign
import net.minecraft.util.Mth

object HmgErgonomics {
    /** Degrees a tick of top slew speed per point of ergonomics: 65 gives 13 degrees a tick. */
    const val SLEW_PER_ERGONOMICS = 0.2

    /**
     * One tick of aim from current toward target, in degrees; with wrap the short way round. For
     * example ergonomics 65 closes a 10 degree gap by 6.5, and a 90 degree gap by the cap of 13.
     */
    fun step(current: Float, target: Float, wrap: Boolean, ergonomics: Double, speedMultiplier: Double, minimumClosingSpeed: Double): Float {
        val gap = if (wrap) Mth.wrapDegrees(target - current) else target - current
        val closing = maxOf(abs(gap) * ergonomics / 100.0, minimumClosingSpeed)
        val move = min(abs(gap).toDouble(), min(closing, ergonomics * SLEW_PER_ERGONOMICS * speedMultiplier))
        return current + (sign(gap) * move).toFloat()
    }
}
