/*
 * Height curve of a scheduled hellpod fall. The pod cruises at constant speed from its start Y
 * down to the brake height above the landing Y, then sheds the brake distance over the braking
 * window along the pod's own remaining-distance curve, landing exactly at the deadline.
 */
package com.example.sbwhelldiver.entity

import kotlin.math.max
import kotlin.math.min

object HellpodFlight {
    /** Height at a fractional game time; `remaining(fraction, distance, brakeTicks, approachSpeed)`. */
    fun height(
        gameTime: Double, launch: Long, arrival: Long, startY: Float, landingY: Double,
        brakeDistance: Float, brakingTicks: Int, remaining: (Double, Double, Long, Double) -> Double,
    ): Double {
        val duration = max(1L, arrival - launch)
        val t = (gameTime - launch).coerceIn(0.0, duration.toDouble())
        val brakeTicks = min(brakingTicks.toLong(), max(1L, duration - 1L))
        val cruiseTicks = duration - brakeTicks
        // The brake distance never exceeds the whole drop.
        val distance = min(brakeDistance.toDouble(), max(0.0, startY - landingY))
        val brakeTop = landingY + distance
        val approachSpeed = if (cruiseTicks > 0) (startY - brakeTop) / cruiseTicks else 0.0
        if (t < cruiseTicks) return startY - approachSpeed * t
        val left = ((duration - t) / brakeTicks).coerceIn(0.0, 1.0)
        return landingY + remaining(left, distance, brakeTicks, approachSpeed)
    }
}
