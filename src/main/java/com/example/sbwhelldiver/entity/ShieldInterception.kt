/*
 * Stops projectiles at online shield domes on the server. Join and leave events keep a per-level
 * set of loaded generators, and the whole set for a level is dropped when that level unloads or
 * the server stops. At the start of each level tick, every projectile in a level with an online
 * shield is checked. entry finds where the projectile's coming movement step first crosses each
 * dome, and intercept picks the nearest crossing and lets a closer block hit win. It then charges
 * the shield through absorb with the value from projectileDamage and discards the projectile at
 * the crossing point.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.IBulletProperties
import com.example.sbwhelldiver.compat.TaczBulletAccess
import java.util.IdentityHashMap
import kotlin.math.sqrt
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.projectile.AbstractArrow
import net.minecraft.world.entity.projectile.Fireball
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.entity.projectile.SmallFireball
import net.minecraft.world.entity.projectile.Snowball
import net.minecraft.world.entity.projectile.ThrownEgg
import net.minecraft.world.entity.projectile.ThrownEnderpearl
import net.minecraft.world.entity.projectile.ThrownExperienceBottle
import net.minecraft.world.entity.projectile.ThrownPotion
import net.minecraft.world.entity.projectile.ThrownTrident
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.level.LevelEvent
import net.neoforged.neoforge.event.server.ServerStoppedEvent
import net.neoforged.neoforge.event.tick.LevelTickEvent

@EventBusSubscriber(modid = "sbw_helldiver")
object ShieldInterception {
    /**
     * Keyed by identity, so each ServerLevel instance has its own set; linked sets keep join
     * order.
     */
    private val loaded = IdentityHashMap<ServerLevel, MutableSet<ShieldGeneratorEntity>>()

    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun joined(event: EntityJoinLevelEvent) {
        val shield = event.entity as? ShieldGeneratorEntity ?: return
        val level = event.level as? ServerLevel ?: return
        // Only server-side generators are tracked, and a level's set is created on its first join.
        loaded.getOrPut(level) { linkedSetOf() }.add(shield)
    }

    @SubscribeEvent
    fun left(event: EntityLeaveLevelEvent) {
        val shield = event.entity as? ShieldGeneratorEntity ?: return
        val level = event.level as? ServerLevel ?: return
        loaded[level]?.remove(shield)
        // The level's entry is dropped once its last generator leaves, so tick finds nothing there
        // and returns early.
        if (loaded[level]?.isEmpty() == true) loaded.remove(level)
    }

    @SubscribeEvent
    fun unload(event: LevelEvent.Unload) {
        (event.level as? ServerLevel)?.let(loaded::remove)
    }

    @SubscribeEvent
    fun stopped(event: ServerStoppedEvent) = loaded.clear()

    /**
     * Fraction in [0, 1] where [from, to] first enters the [radius] sphere.
     * A start already inside the sphere is ignored.
     */
    fun entry(
        from: Vec3,
        to: Vec3,
        center: Vec3,
        radius: Double = ShieldGeneratorEntity.RADIUS
    ): Double? {
        // Solves |p + t·v| = radius for the smaller root t, with p the start relative to the
        // center and v the movement. Example: center at the origin, radius 15, from (20,0,0) to
        // (10,0,0): c = 175, a = 100, b = -200, disc = 22500, t = (200 - 150) / 100 = 0.5, the
        // point (15,0,0).
        val p = from.subtract(center)
        val v = to.subtract(from)
        val c = p.lengthSqr() - radius * radius
        // The 1e-7 tolerance lets a start lying exactly on the surface still count as outside.
        if (c < -1.0e-7) return null
        val a = v.lengthSqr()
        // A projectile that does not move cannot enter.
        if (a < 1.0e-12) return null
        val b = p.dot(v)
        // A b at or above zero means the path points away from the center or runs tangent to it,
        // so it cannot enter.
        if (b >= 0.0) return null
        val disc = b * b - a * c
        // No real root, or a single touching point, counts as a miss.
        if (disc <= 0.0) return null
        val t = (-b - sqrt(disc)) / a
        // The entry must fall within this step; a tiny negative t from rounding is clamped to 0.
        if (t < -1.0e-7 || t > 1.0) return null
        return t.coerceAtLeast(0.0)
    }

    /**
     * Types are tested in order, with subtypes ahead of their parents: tridents before
     * AbstractArrow, SmallFireball before Fireball. Arrows scale with speed, so base damage 2 at
     * speed 3 gives 6, with a floor of 1. Snowballs, eggs, pearls, potions and experience bottles
     * deal 0 but are still absorbed, and anything unlisted counts as 8.
     */
    fun projectileDamage(p: Projectile, hit: Vec3 = p.position()): Float = when {
        p is TaczBulletAccess -> p.`helldivers$shieldDamage`(hit)
        // Superb Warfare bullets report their damage directly.
        p is IBulletProperties -> (p.damage + p.explosionDamage).coerceAtLeast(0f)
        p is ThrownTrident -> 8f
        p is AbstractArrow -> (p.baseDamage * p.deltaMovement.length()).toFloat()
            .coerceAtLeast(1f)
        p is SmallFireball -> 5f
        p is Fireball -> 6f
        p is Snowball || p is ThrownEgg || p is ThrownEnderpearl ||
            p is ThrownPotion || p is ThrownExperienceBottle -> 0f
        else -> 8f
    }

    @SubscribeEvent
    fun tick(event: LevelTickEvent.Pre) {
        val level = event.level as? ServerLevel ?: return
        // Only shields that are online and still present take part; a level with none skips the
        // projectile scan.
        val shields = loaded[level]?.filter { it.shieldOnline && !it.isRemoved }
            ?: return
        if (shields.isEmpty()) return
        level.allEntities
            .filterIsInstance<Projectile>()
            // TACZ bullets are not intercepted here.
            .filterNot { it is TaczBulletAccess }
            .forEach { intercept(it, shields) }
    }

    /** Stops a projectile at the nearest online shield it enters during this tick's movement. */
    fun intercept(p: Projectile, shields: List<ShieldGeneratorEntity>): Boolean {
        if (p.isRemoved || p.level().isClientSide) return false
        val from = p.position()
        val to = from.add(p.deltaMovement)
        var nearest: ShieldGeneratorEntity? = null
        var fraction = Double.POSITIVE_INFINITY
        for (shield in shields) {
            // Online status is checked again because an earlier projectile in the same tick may
            // have broken this shield.
            if (!shield.shieldOnline) continue
            val shieldEntry = entry(from, to, shield.shieldCenter())
            // The lowest fraction wins, so the dome entered first along the path stops the
            // projectile; on a tie the shield listed first is kept.
            if (shieldEntry != null && shieldEntry < fraction) {
                nearest = shield
                fraction = shieldEntry
            }
        }
        val shield = nearest ?: return false
        val point = from.lerp(to, fraction)
        // A block hit closer than the shield entry point takes precedence.
        val block = p.level().clip(
            ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                p
            )
        )
        // The block hit wins only when its squared distance is smaller by more than 1e-6, so a tie
        // goes to the shield.
        if (
            block.type != HitResult.Type.MISS &&
            block.location.distanceToSqr(from) < point.distanceToSqr(from) - 1.0e-6
        ) return false
        // If absorb refuses the hit, the projectile is left untouched and keeps moving.
        if (!shield.absorb(projectileDamage(p, point), point)) return false
        // The projectile is moved to the entry point before it is discarded.
        p.setPos(point)
        p.discard()
        return true
    }
}
