/*
 * Applies one burst of a sentry's flame jet. It casts a block ray out to FlameClock.RANGE to find
 * how far the jet reaches. It then burns living entities and detonates mines that lie inside a
 * cone widening from the nozzle and have clear line of sight from the start. Ground fire is
 * spawned on the face the jet strikes when that face points up. More ground fire is spawned along
 * the path wherever a floor lies within 0.45 blocks below a sample point.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.effect.FlameDamage
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import kotlin.ranges.coerceIn

object FlameJet {
    const val HALF_WIDTH = 0.3

    /**
     * The radius grows 0.045 per block from 0.3, with distance clamped to 0..RANGE. For example,
     * at 10 blocks it is 0.3 + 0.45 = 0.75.
     */
    fun radiusAt(distance: Double) = HALF_WIDTH + distance.coerceIn(0.0, FlameClock.RANGE) * 0.045

    fun spray(level: ServerLevel, sentry: SentryHellpodEntity, start: Vec3, direction: Vec3) {
        val axis = direction.normalize()
        val hit = level.clip(
            ClipContext(
                start,
                start.add(axis.scale(FlameClock.RANGE)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                sentry
            )
        )
        val blockEnd = hit.location
        val blockDistance = start.distanceTo(blockEnd)
        // Both search boxes are inflated by the widest radius, so every entity the cone can touch
        // falls inside them.
        val searchBox = AABB(start, blockEnd).inflate(radiusAt(FlameClock.RANGE))
        level.getEntitiesOfClass(LivingEntity::class.java, searchBox) {
            hitsLiving(start, axis, blockDistance, blockEnd, level, sentry, it)
        }.forEach { FlameDamage.hit(it, sentry) }
        val mineSearch = AABB(start, blockEnd).inflate(radiusAt(FlameClock.RANGE))
        level.getEntitiesOfClass(AntiPersonnelMineEntity::class.java, mineSearch) {
            hitsMine(start, axis, blockDistance, blockEnd, level, sentry, it)
        }.forEach(AntiPersonnelMineEntity::detonate)
        // Only an upward-facing block hit spawns fire at the jet's end. Walls and ceilings do not.
        if (hit.type == HitResult.Type.BLOCK && hit.direction == Direction.UP) {
            GroundFireEntity.create(level, blockEnd, sentry)
        }
        // Samples the ray at 0, 1, 2… blocks up to and including the block distance. Every sample
        // with a floor beneath it requests its own ground fire.
        var step = 0.0
        while (step <= blockDistance) {
            val point = start.add(axis.scale(step))
            val floor = level.clip(
                ClipContext(
                    point,
                    point.add(0.0, -0.45, 0.0),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    sentry
                )
            )
            if (floor.type == HitResult.Type.BLOCK && floor.direction == Direction.UP) {
                GroundFireEntity.create(level, floor.location, sentry)
            }
            step += 1.0
        }
    }

    private fun hitsLiving(
        start: Vec3,
        axis: Vec3,
        maxDistance: Double,
        blockEnd: Vec3,
        level: ServerLevel,
        sentry: SentryHellpodEntity,
        entity: LivingEntity
    ): Boolean {
        if (!entity.isAlive || entity.isSpectator) return false
        val box = entity.boundingBox
        // Projects the box centre onto the jet axis, giving how far along the jet the entity sits.
        val along = box.center.subtract(start).dot(axis)
        // Half the box's extent measured along the axis. For a jet along x, a box 0.6 wide gives
        // 0.3.
        val halfExtent = (
            kotlin.math.abs(axis.x) * box.xsize +
                kotlin.math.abs(axis.y) * box.ysize +
                kotlin.math.abs(axis.z) * box.zsize
            ) * 0.5
        // Rejects boxes that lie wholly past the block hit or wholly behind the nozzle.
        if (along - halfExtent > maxDistance || along + halfExtent < 0.0) return false
        // Grows the box by the cone radius at the entity's distance, then requires the jet's
        // centre line to start inside it or cross it.
        if (!box.inflate(radiusAt(along)).let { it.contains(start) || it.clip(start, blockEnd).isPresent }) return false
        // A block between the nozzle and the box centre shields the entity.
        return level.clip(
            ClipContext(start, box.center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry)
        ).type == HitResult.Type.MISS
    }

    private fun hitsMine(
        start: Vec3,
        axis: Vec3,
        maxDistance: Double,
        blockEnd: Vec3,
        level: ServerLevel,
        sentry: SentryHellpodEntity,
        mine: AntiPersonnelMineEntity
    ): Boolean {
        if (mine.isRemoved) return false
        val box = mine.boundingBox
        val along = box.center.subtract(start).dot(axis)
        // Mines use a fixed HALF_WIDTH margin around the jet's length instead of their projected
        // box extent.
        if (along < -HALF_WIDTH || along > maxDistance + HALF_WIDTH) return false
        if (!box.inflate(radiusAt(along)).let { it.contains(start) || it.clip(start, blockEnd).isPresent }) return false
        return level.clip(
            ClipContext(start, box.center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry)
        ).type == HitResult.Type.MISS
    }
}
