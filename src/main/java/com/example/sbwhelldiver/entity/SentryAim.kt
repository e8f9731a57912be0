/*
 * Aiming rules of the sentry guns. aligned tells whether the bore line from the firing origin
 * crosses the target's box. firingOrigin moves the origin back along the barrel when the target
 * is so close that the muzzle already touches or passes its box. angles turns the vector from the
 * turret pivot to the target into yaw and pitch that put the offset muzzle, not the pivot, on it.
 */
package com.example.sbwhelldiver.entity

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object SentryAim {
    /** Radians; yaw turns about Y from +Z toward +X, pitch is positive upward. */
    class Angles(val yaw: Double, val pitch: Double)

    /** Margin added around the target box, and the farthest a bore line is followed. */
    const val TOLERANCE = 0.1
    const val REACH = 256.0
    /** Gap kept between a pulled-back origin and the target's box. */
    const val BACKOFF = 0.05

    fun aligned(origin: Vec3, direction: Vec3, box: AABB): Boolean {
        val target = box.inflate(TOLERANCE)
        return target.contains(origin) || target.clip(origin, origin.add(direction.normalize().scale(REACH))).isPresent
    }

    /**
     * The muzzle, unless the target's box reaches onto the barrel between its root (barrelLength
     * behind the muzzle) and the muzzle; then the point BACKOFF before the box on the barrel, or
     * the root when the box covers it too.
     */
    fun firingOrigin(muzzle: Vec3, direction: Vec3, barrelLength: Double, box: AABB): Vec3 {
        val axis = direction.normalize()
        val root = muzzle.subtract(axis.scale(barrelLength))
        if (box.contains(root)) return root
        val entry = box.clip(root, muzzle).orElse(null) ?: return if (box.contains(muzzle)) root else muzzle
        val back = (root.distanceTo(entry) - BACKOFF).coerceAtLeast(0.0)
        return root.add(axis.scale(back))
    }

    /**
     * barrelOffset is the barrel pivot's place relative to the turret pivot; muzzleOffset is the
     * muzzle in barrel space (x left, y up). A muzzle left of the bore turns the aim right (toward
     * smaller yaw) by asin(x / horizontal distance), one above it lowers the aim by
     * asin(y / distance).
     */
    fun angles(vector: Vec3, barrelOffset: Vec3, muzzleOffset: Vec3): Angles {
        val v = vector.subtract(barrelOffset)
        val horizontal = sqrt(v.x * v.x + v.z * v.z)
        val distance = v.length()
        val yaw = atan2(v.x, v.z) - if (horizontal > 1e-6) asin((muzzleOffset.x / horizontal).coerceIn(-1.0, 1.0)) else 0.0
        val pitch = atan2(v.y, horizontal) - if (distance > 1e-6) asin((muzzleOffset.y / distance).coerceIn(-1.0, 1.0)) else 0.0
        return Angles(yaw, pitch)
    }
}
