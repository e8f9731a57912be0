/*
 * Mechanical aim of a mounted weapon whose muzzle sits off its pivots: the yaw and pitch (degrees,
 * Minecraft's angles) that put the muzzle's line, not the pivot's, on a point. The muzzle offset
 * is in weapon space (x to the left at yaw 0, y up, z forward) and the weapon pivot lies pivotZ in
 * front of the yaw axis.
 */
package com.example.sbwhelldiver.entity

import java.lang.Math.toDegrees
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3

object HmgAimMath {
    /**
     * relative is the point from the yaw axis at weapon-pivot height. A muzzle x to the side turns
     * the yaw by asin(x / horizontal distance); the pitch is then solved from the weapon pivot,
     * lowered by asin(y / distance) for a muzzle y above the bore.
     */
    fun angles(relative: Vec3, muzzle: Vec3, pivotZ: Double): Vec2 {
        val horizontal = sqrt(relative.x * relative.x + relative.z * relative.z)
        val side = if (horizontal > 1e-6) asin((muzzle.x / horizontal).coerceIn(-1.0, 1.0)) else 0.0
        val yaw = toDegrees(atan2(-relative.x, relative.z) + side)
        val forward = sqrt((horizontal * horizontal - muzzle.x * muzzle.x).coerceAtLeast(0.0)) - pivotZ
        val distance = sqrt(forward * forward + relative.y * relative.y)
        val lift = if (distance > 1e-6) asin((muzzle.y / distance).coerceIn(-1.0, 1.0)) else 0.0
        val elevation = atan2(relative.y, forward) - lift
        return Vec2(yaw.toFloat(), (-toDegrees(elevation)).toFloat())
    }
}
