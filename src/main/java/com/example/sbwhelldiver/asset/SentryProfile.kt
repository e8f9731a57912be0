/*
 * Fixed data of one hellpod kind: how high its origin rests above the ground, how long it takes
 * to deploy and retract, where its weapon pivots and fires from, where casings leave, how much
 * ammunition it carries and how its bursts are paced. The weapon kind decides which firing routine
 * a sentry runs; the is* flags read it.
 */
package com.example.sbwhelldiver.asset

import net.minecraft.world.phys.Vec3

data class SentryProfile(
    val id: String,
    val weapon: Weapon,
    /** Rest height of the origin above the surface, before the burial depth is taken off. */
    val podHeight: Double = 0.0,
    val deployTicks: Int = 60,
    val retractTicks: Int = 40,
    /** Height of the turret pivot above the origin. */
    val aimHeight: Double = 1.6,
    /** Muzzle points relative to the pivot (x left, y up, z forward), one per barrel. */
    val muzzleOffsets: List<Vec3> = listOf(Vec3(0.0, 0.0, 1.0)),
    /** Casing exit point and direction in barrel space; null for weapons without casings. */
    val shellOffset: Vec3? = null,
    val shellDirection: Vec3? = null,
    val totalAmmo: Int = 0,
    val reloadTicks: Int = 0,
    val burstSize: Int = 1,
    /** Ticks between shots of one burst, and between bursts. */
    val burstInterval: Double = 0.0,
    val burstPause: Double = 0.0,
    val mortarScatterRadius: Double = 0.0,
) {
    enum class Weapon { GATLING, CANNON, ROCKET, MACHINE_GUN, MORTAR, GAS_MORTAR, FLAME, LASER, TESLA, EMPLACEMENT, SUPPORT, SUPPLY }

    val isGatling get() = weapon == Weapon.GATLING
    val isCannon get() = weapon == Weapon.CANNON
    val isRocket get() = weapon == Weapon.ROCKET
    val isMortar get() = weapon == Weapon.MORTAR || weapon == Weapon.GAS_MORTAR
    val isGasMortar get() = weapon == Weapon.GAS_MORTAR
    val isFlame get() = weapon == Weapon.FLAME
    val isLaser get() = weapon == Weapon.LASER
    val isTesla get() = weapon == Weapon.TESLA
    /** Pods that are not called in as a stratagem (the player's own drop pod). */
    val isSupply get() = weapon == Weapon.SUPPLY
}
