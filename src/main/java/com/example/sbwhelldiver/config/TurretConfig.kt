/*
 * Server settings of one turret kind, in its own section of the server config. A setting the kind
 * has no use for is left null, and callers then fall back to the profile or the gun data.
 */
package com.example.sbwhelldiver.config

import com.atsuishio.superbwarfare.data.gun.GunData
import net.neoforged.neoforge.common.ModConfigSpec

class TurretConfig(
    val maxHealth: ModConfigSpec.DoubleValue?,
    /** Ticks of service; -1 follows the global sentry lifetime, 0 never expires. */
    val lifetimeTicks: ModConfigSpec.IntValue?,
    val ammunition: ModConfigSpec.IntValue?,
    val rpm: ModConfigSpec.IntValue?,
    val damage: ModConfigSpec.DoubleValue?,
    val explosionResistance: ModConfigSpec.DoubleValue?,
    val scatterRadius: ModConfigSpec.DoubleValue?,
    val range: ModConfigSpec.DoubleValue?,
    val minimumRange: ModConfigSpec.DoubleValue?,
    private val defaultRpm: Int,
) {
    /**
     * Scales a burst timing by the configured fire rate against the default one: doubling the rpm
     * halves the gaps. Without an rpm setting the timing is kept.
     */
    fun burstInterval(ticks: Double): Double = rpm?.let { ticks * defaultRpm / it.get().coerceAtLeast(1) } ?: ticks

    /**
     * Hook for writing config values into the turret's gun data. The gun's own data already
     * holds every value the turret reads from it, so nothing is written.
     */
    fun applyWeapon(gun: GunData) {}
}
