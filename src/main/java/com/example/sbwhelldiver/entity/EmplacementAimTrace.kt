/*
 * Finds where an emplacement's aim ray first hits something. It first casts a block ray along the
 * clamped range and takes the block hit, or the ray end, as the starting best hit. Then it tests
 * every entity in a box around the ray and keeps the closest intersection. The operator,
 * passengers, removed, unpickable and spectating entities, and wall panels bound to this
 * emplacement are skipped.
 */
package com.example.sbwhelldiver.entity

import kotlin.ranges.coerceIn
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object EmplacementAimTrace {
    fun trace(pod: HmgEmplacementEntity, start: Vec3, direction: Vec3, range: Double = 200.0): Vec3 {
        // Range is clamped to 0–220, so a negative range yields a zero-length ray ending at start.
        val end = start.add(direction.normalize().scale(range.coerceIn(0.0, 220.0)))
        val blockHit = pod.level().clip(
            ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pod)
        )
        // When no block is hit, this location is the ray's end point, so the result never lies
        // beyond the clamped range.
        var bestHit = blockHit.location
        var bestDistance = start.distanceToSqr(bestHit)
        for (entity in pod.level().getEntities(pod, AABB(start, end).inflate(1.0))) {
            if (
                entity == pod.operator ||
                pod.hasPassenger(entity) ||
                entity.isRemoved ||
                !entity.isPickable ||
                entity.isSpectator ||
                entity is GrenadierWallPanelEntity && entity.battlement == pod
            ) continue

            // An entity whose box already contains the start wins with distance 0. Entities the
            // segment misses are skipped.
            val entityHit = if (entity.boundingBox.contains(start)) start else entity.boundingBox.clip(start, end).orElse(null) ?: continue
            val distance = start.distanceToSqr(entityHit)
            // The strict comparison keeps the earlier candidate on ties.
            if (distance < bestDistance) {
                bestHit = entityHit
                bestDistance = distance
            }
        }
        return bestHit
    }
}
