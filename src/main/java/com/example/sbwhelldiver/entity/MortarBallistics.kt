/*
 * Ballistics of the mortar shell: it leaves the muzzle at SPEED blocks a tick, moves by its
 * velocity each tick and then loses GRAVITY of vertical speed, the way the shell is flown. solve
 * finds the high arc onto a point, clearPath checks that arc for blocks, and scatterPoint spreads
 * impacts evenly over a disc.
 */
package com.example.sbwhelldiver.entity

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ceil
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

object MortarBallistics {
    const val SPEED = 3.2
    const val GRAVITY = 0.1
    /** The longest flight looked at; a shell that would fly longer has no solution. */
    const val MAX_FLIGHT_TICKS = 400

    /** Launch velocity and the ticks the shell needs to reach its point. */
    data class Solution(val velocity: Vec3, val flightTicks: Int)

    /**
     * After t ticks the shell has moved t * v horizontally and t * vy - GRAVITY * t(t-1)/2 up.
     * With the speed fixed at SPEED, the flight time solves
     * d² + (dy + GRAVITY·t(t-1)/2)² = SPEED²·t²; the longest such time is the high arc. Null when
     * the point is out of reach.
     */
    fun solve(from: Vec3, to: Vec3): Solution? {
        val delta = from.vectorTo(to)
        val horizontal = delta.x * delta.x + delta.z * delta.z
        fun excess(t: Double): Double {
            val rise = delta.y + GRAVITY * t * (t - 1) / 2
            return horizontal + rise * rise - SPEED * SPEED * t * t
        }
        // The last tick at which the shell can still reach the point brackets the high-arc root.
        val last = (1..MAX_FLIGHT_TICKS).lastOrNull { excess(it.toDouble()) <= 0.0 } ?: return null
        if (last == MAX_FLIGHT_TICKS) return null
        var low = last.toDouble(); var high = low + 1.0
        repeat(40) { val mid = (low + high) / 2; if (excess(mid) <= 0.0) low = mid else high = mid }
        val t = low
        val velocity = Vec3(delta.x / t, (delta.y + GRAVITY * t * (t - 1) / 2) / t, delta.z / t)
        return Solution(velocity, ceil(t).toInt())
    }

    /**
     * Follows the flight tick by tick and fails on the first block met before the last tick; the
     * last tick is where the shell lands.
     */
    fun clearPath(level: Level, shooter: Entity, muzzle: Vec3, velocity: Vec3, flightTicks: Int): Boolean {
        var position = muzzle; var motion = velocity
        repeat((flightTicks - 1).coerceAtLeast(0)) {
            val next = position.add(motion)
            if (level.clip(ClipContext(position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)).type != HitResult.Type.MISS) return false
            position = next; motion = motion.add(0.0, -GRAVITY, 0.0)
        }
        return true
    }

    /** angleRoll and distanceRoll are uniform in 0..1; the square root spreads points evenly by area. */
    fun scatterPoint(destination: Vec3, angleRoll: Double, distanceRoll: Double, radius: Double): Vec3 {
        val angle = angleRoll * 2 * PI
        val distance = sqrt(distanceRoll) * radius
        return destination.add(cos(angle) * distance, 0.0, sin(angle) * distance)
    }
}
