/*
 * The profile of every hellpod kind, keyed by its entity type id. A type without an entry (which
 * only happens for a type that is no hellpod) gets a plain support profile named after it.
 */
package com.example.sbwhelldiver.asset

import com.example.sbwhelldiver.asset.SentryProfile.Weapon
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.EntityType
import net.minecraft.world.phys.Vec3

object AssetCatalog {
    // Casings leave on the right of the breech, thrown right and a little up.
    private val CASING_EXIT = Vec3(0.12, 0.05, 0.25)
    private val CASING_DIRECTION = Vec3(1.0, 0.35, 0.0)

    val profiles: Map<String, SentryProfile> = listOf(
        SentryProfile("gatling_sentry", Weapon.GATLING, muzzleOffsets = listOf(Vec3(0.0, 0.0, 1.2)),
            shellOffset = CASING_EXIT, shellDirection = CASING_DIRECTION, totalAmmo = 1000),
        SentryProfile("autocannon_sentry", Weapon.CANNON, aimHeight = 1.7, muzzleOffsets = listOf(Vec3(0.0, 0.05, 2.0)),
            shellOffset = CASING_EXIT, shellDirection = CASING_DIRECTION, totalAmmo = 450,
            burstSize = 5, burstInterval = 6.0, burstPause = 30.0),
        SentryProfile("rocket_sentry", Weapon.ROCKET, muzzleOffsets = listOf(Vec3(-0.35, 0.0, 0.9), Vec3(0.35, 0.0, 0.9)),
            totalAmmo = 24, reloadTicks = 60),
        SentryProfile("machine_gun_sentry", Weapon.MACHINE_GUN, muzzleOffsets = listOf(Vec3(0.0, 0.0, 1.1)),
            shellOffset = CASING_EXIT, shellDirection = CASING_DIRECTION, totalAmmo = 450),
        SentryProfile("mortar_sentry", Weapon.MORTAR, aimHeight = 1.2, totalAmmo = 28,
            burstSize = 4, burstInterval = 20.0, burstPause = 60.0, mortarScatterRadius = 4.0),
        SentryProfile("gas_mortar_sentry", Weapon.GAS_MORTAR, aimHeight = 1.2, totalAmmo = 28,
            burstSize = 4, burstInterval = 20.0, burstPause = 60.0, mortarScatterRadius = 3.0),
        SentryProfile("flame_sentry", Weapon.FLAME, totalAmmo = 400),
        SentryProfile("laser_sentry", Weapon.LASER, aimHeight = 1.8),
        SentryProfile("tesla_tower", Weapon.TESLA, aimHeight = 3.6, muzzleOffsets = listOf(Vec3.ZERO)),
        SentryProfile("hmg_emplacement", Weapon.EMPLACEMENT, aimHeight = 1.756706875,
            muzzleOffsets = listOf(Vec3(0.0, 0.05, 1.5)), totalAmmo = 300),
        SentryProfile("anti_tank_emplacement", Weapon.EMPLACEMENT, aimHeight = 1.756706875,
            muzzleOffsets = listOf(Vec3(0.0, 0.05, 2.2)), totalAmmo = 30),
        SentryProfile("grenadier_battlement", Weapon.EMPLACEMENT, aimHeight = 1.3831595625,
            muzzleOffsets = listOf(Vec3(0.0, 0.0, 0.8)), totalAmmo = 40),
        SentryProfile("shield_generator", Weapon.SUPPORT, aimHeight = 1.25),
        SentryProfile("anti_personnel_minefield", Weapon.SUPPORT),
        SentryProfile("incendiary_minefield", Weapon.SUPPORT),
        SentryProfile("gas_minefield", Weapon.SUPPORT),
        SentryProfile("anti_tank_minefield", Weapon.SUPPORT),
        // The rider stands on the ground inside the pod, 4.25 below its origin; the drop camera
        // lifts them out by phase age 48.
        SentryProfile("player_hellpod", Weapon.SUPPLY, podHeight = 4.25, deployTicks = 48, muzzleOffsets = emptyList()),
    ).associateBy { it.id }

    fun profile(id: String): SentryProfile = profiles[id] ?: SentryProfile(id, Weapon.SUPPORT)

    fun profile(type: EntityType<*>): SentryProfile = profile(BuiltInRegistries.ENTITY_TYPE.getKey(type).path)
}
