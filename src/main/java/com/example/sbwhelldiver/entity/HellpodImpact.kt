/*
 * Applies a landing hellpod's impact, on the server only. Other entities whose box comes within
 * HULL_RADIUS of the pod's center horizontally take DAMAGE, while entities riding the pod are left
 * out. Hellpods in the column below are damaged, destroyed and removed, and a crushed Grenadier
 * battlement loses its wall panels with it.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageType
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB

/**
 * Náraz hellpodu: 400 poškodenia entitám pod trupom a zničenie hellpodov,
 * na ktoré dopadne.
 */
object HellpodImpact {
    private val TYPE: ResourceKey<DamageType> =
        ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath(
            "sbw_helldiver", "hellpod_impact"))
    const val DAMAGE = 400.0f
    const val HULL_RADIUS = 1.325

    fun apply(pod: AbstractHellpodEntity, surfaceY: Double) {
        val level = pod.level() as? ServerLevel ?: return
        val source = DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(TYPE), pod)
        // The search box extends 2.65 to either side, which is twice HULL_RADIUS. Vertically it
        // runs from 0.5 below the surface to 5.5456 above it.
        val candidates = level.getEntities(pod, AABB(
            pod.x - 2.65, surfaceY - 0.5, pod.z - 2.65,
            pod.x + 2.65, surfaceY + AbstractHellpodEntity.ORIGIN_ABOVE_BOTTOM, pod.z + 2.65,
        )) { candidate -> !candidate.isRemoved && !candidate.isSpectator && candidate.rootVehicle !== pod }
        // Hellpody a panely stien sa riešia nižšie.
        candidates.toList().forEach { candidate ->
            if (candidate is AbstractHellpodEntity || candidate is GrenadierWallPanelEntity) return@forEach
            val box = candidate.boundingBox
            // This is the horizontal gap from the pod's center to the box, and it is zero on an
            // axis where the center lies within the box's span. For example, pod.x 0 and a box
            // from 1 to 2 give dx 1, so 1 ≤ 1.755625 and the entity is hit; a box starting at 1.5
            // gives 2.25 and is missed.
            val dx = (pod.x - box.maxX).coerceAtLeast(0.0) + (box.minX - pod.x).coerceAtLeast(0.0)
            val dz = (pod.z - box.maxZ).coerceAtLeast(0.0) + (box.minZ - pod.z).coerceAtLeast(0.0)
            if (dx * dx + dz * dz <= HULL_RADIUS * HULL_RADIUS) candidate.hurt(source, DAMAGE)
        }
        // Neighbors are matched center to center within 2.65 horizontally, and from 5.5456 below
        // to 0.05 above the pod, so only pods under it or level with it are crushed.
        level.allEntities.filterIsInstance<AbstractHellpodEntity>().forEach { neighbor ->
            val dx = pod.x - neighbor.x
            val dz = pod.z - neighbor.z
            if (neighbor !== pod && !neighbor.isRemoved && neighbor.y <= pod.y + 0.05
                && neighbor.y >= pod.y - AbstractHellpodEntity.ORIGIN_ABOVE_BOTTOM && dx * dx + dz * dz <= 2.65 * 2.65) {
                neighbor.hurt(source, DAMAGE)
                if (!neighbor.isRemoved) neighbor.destroy()
                // Panely stien Grenadiera zmiznú spolu s ním.
                if (neighbor is GrenadierBattlementEntity) {
                    // Panels are discarded here at once rather than waiting for their own tick to
                    // notice that the parent is gone.
                    level
                        .getEntitiesOfClass(GrenadierWallPanelEntity::class.java, neighbor.boundingBox.inflate(8.0)) {
                            it.battlement === neighbor
                        }
                        .forEach { it.discard() }
                }
                // Ak ho zničenie neodstránilo, odstráni sa natvrdo.
                if (!neighbor.isRemoved) neighbor.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED)
            }
        }
    }
}
