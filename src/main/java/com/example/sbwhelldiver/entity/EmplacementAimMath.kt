/*
 * Aim math of the emplacements, in Minecraft's angles: yaw 0 looks along +Z and grows clockwise
 * seen from above, pitch is negative upward. direction and angles convert between angles and
 * vectors, follow eases the operator's handling aim, shotHorizontal gives each shot its repeatable
 * sideways kick, and constrain keeps a shot within a cone around the bore.
 */
package com.example.sbwhelldiver.entity

import java.lang.Math.toDegrees
import java.lang.Math.toRadians
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3

object EmplacementAimMath {
    /** Unit vector of yaw and pitch in degrees; yaw 90, pitch 0 gives (-1, 0, 0). */
    fun direction(yaw: Float, pitch: Float): Vec3 {
        val y = toRadians(yaw.toDouble()); val p = toRadians(pitch.toDouble())
        return Vec3(-sin(y) * cos(p), -sin(p), cos(y) * cos(p))
    }

    /** Yaw (x) and pitch (y) in degrees that look along delta. */
    fun angles(delta: Vec3): Vec2 = Vec2(
        toDegrees(atan2(-delta.x, delta.z)).toFloat(),
        toDegrees(-atan2(delta.y, sqrt(delta.x * delta.x + delta.z * delta.z))).toFloat(),
    )

    /** One tick of handling aim toward target, paced by HmgErgonomics. */
    fun follow(current: Float, target: Float, wrap: Boolean, speed: Double = 1.0, ergonomics: Double): Float =
        HmgErgonomics.step(current, target, wrap, ergonomics, speed, 0.0)

    /**
     * Sideways kick of one shot in -magnitude..magnitude degrees, the same every time for the same
     * seed and shot serial, so server and client agree without sending it.
     */
    fun shotHorizontal(seed: Long, serial: Int, magnitude: Double): Float {
        var z = seed + serial * -0x61c8864680b583ebL
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        z = z xor (z ushr 31)
        return ((((z ushr 11).toDouble() / (1L shl 53)) * 2.0 - 1.0) * magnitude).toFloat()
    }

    /**
     * delta itself when it lies within limitDegrees of bore; otherwise the direction limitDegrees
     * from bore toward delta, with delta's length.
     */
    fun constrain(delta: Vec3, bore: Vec3, limitDegrees: Double): Vec3 {
        val length = delta.length()
        if (length < 1e-9) return delta
        val axis = bore.normalize(); val wanted = delta.scale(1.0 / length)
        val cosine = axis.dot(wanted).coerceIn(-1.0, 1.0)
        val limit = toRadians(limitDegrees)
        if (acos(cosine) <= limit) return delta
        val side = wanted.subtract(axis.scale(cosine))
        // Pointing straight against the bore gives no side to turn toward; the bore is kept.
        if (side.lengthSqr() < 1e-12) return axis.scale(length)
        return axis.scale(cos(limit)).add(side.normalize().scale(sin(limit))).scale(length)
    }
}
