/*
 * Damage of a sentry's own blast: full at the centre, falling in a straight line to a share of it
 * at the blast radius, and nothing beyond. Distance is measured to the nearest point of a body's
 * box, so large bodies are hit by their near side.
 */
package com.example.sbwhelldiver.entity

import kotlin.math.max
import kotlin.math.sqrt
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object SentryExplosion {
    /** 0 inside the box; for example a centre 1 block beside a box face gives 1. */
    fun distanceToBody(center: Vec3, box: AABB): Double {
        val dx = max(max(box.minX - center.x, center.x - box.maxX), 0.0)
        val dy = max(max(box.minY - center.y, center.y - box.maxY), 0.0)
        val dz = max(max(box.minZ - center.z, center.z - box.maxZ), 0.0)
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /** For example 60 damage, edge share 0.4 and radius 4 give 60 at 0, 42 at 2 and 24 at 4. */
    fun damageAt(distance: Double, maxDamage: Float, edgeShare: Double, radius: Double): Float =
        if (distance > radius) 0f else (maxDamage * (1.0 - (1.0 - edgeShare) * distance / radius)).toFloat()
}
