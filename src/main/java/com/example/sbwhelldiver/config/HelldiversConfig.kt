/*
 * The server config: drop heights, how deep landed pods sink, how long sentries serve, whether
 * they retract on their own, infinite turret ammunition and whether neutral mobs are attacked.
 * The per-turret sections of TurretConfigs are part of the same spec.
 */
package com.example.sbwhelldiver.config

import net.neoforged.neoforge.common.ModConfigSpec

object HelldiversConfig {
    private val BUILDER = ModConfigSpec.Builder()

    val spawnHeight: ModConfigSpec.IntValue = BUILDER
        .comment("Height above the landing point, in blocks, at which a hellpod starts its fall.")
        .defineInRange("spawnHeight", 720, 720, 20000)
    val brakeHeight: ModConfigSpec.DoubleValue = BUILDER
        .comment("Height above the landing point, in blocks, at which a falling hellpod starts braking.")
        .defineInRange("brakeHeight", 336.0, 336.0, 20000.0)
    val burialDepth: ModConfigSpec.DoubleValue = BUILDER
        .comment("How deep, in blocks, a landed hellpod sinks into the ground.")
        .defineInRange("burialDepth", 0.0, 0.0, 3.0)
    val sentryLifetime: ModConfigSpec.IntValue = BUILDER
        .comment("Seconds a sentry serves before it retracts; 0 keeps it until it runs dry or is destroyed.")
        .defineInRange("sentryLifetime", 180, 0, 86400)
    val autoRetract: ModConfigSpec.BooleanValue = BUILDER
        .comment("Whether sentries retract by themselves when their lifetime or ammunition runs out.")
        .define("autoRetract", true)
    val infiniteTurretAmmo: ModConfigSpec.BooleanValue = BUILDER
        .comment("Whether turrets refill their ammunition instead of running dry.")
        .define("infiniteTurretAmmo", false)
    val attackNeutralMobs: ModConfigSpec.BooleanValue = BUILDER
        .comment("Whether sentries also attack neutral mobs, not only hostile ones.")
        .define("attackNeutralMobs", false)

    init {
        TurretConfigs.define(BUILDER)
    }

    val SPEC: ModConfigSpec = BUILDER.build()

    /** Burial depth, or its default before the config is loaded. */
    fun effectiveBurialDepth(): Double = if (SPEC.isLoaded) burialDepth.get() else burialDepth.default

    /** Sentry lifetime in ticks (the config holds seconds), or the default before the config is loaded. */
    fun effectiveSentryLifetimeTicks(): Int = (if (SPEC.isLoaded) sentryLifetime.get() else sentryLifetime.default) * 20
}
