/*
 * The per-kind turret sections of the server config, keyed by entity type id. revision counts
 * config loads and reloads, so turrets can see that their settings changed and apply them again.
 */
package com.example.sbwhelldiver.config

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.EntityType
import net.neoforged.neoforge.common.ModConfigSpec

object TurretConfigs {
    /**
     * Being volatile, an increment made on one thread is seen by turrets that read revision on
     * another thread.
     */
    @Volatile
    var revision = 0
        private set

    /**
     * Filled only by define while the server spec is built, so it stays empty until
     * HelldiversConfig has been initialised.
     */
    private val configs = mutableMapOf<String, TurretConfig>()

    /**
     * A null field means the kind's section defines no such setting, and the matching TurretConfig
     * field stays null; range and minRange default to 48 and 0 unless set to null, as the
     * emplacements do.
     */
    private class Defaults(
        val health: Double, val ammo: Int, val rpm: Int? = null, val damage: Double? = null,
        val scatter: Double? = null, val range: Double? = 48.0, val minRange: Double? = 0.0,
    )

    /**
     * The linked map keeps insertion order, so sections appear in the config file in this order.
     */
    private val DEFAULTS = linkedMapOf(
        "gatling_sentry" to Defaults(300.0, 1000),
        "autocannon_sentry" to Defaults(300.0, 450, rpm = 200),
        "rocket_sentry" to Defaults(300.0, 24),
        "machine_gun_sentry" to Defaults(300.0, 450),
        "mortar_sentry" to Defaults(300.0, 28, rpm = 60, scatter = 4.0, range = 96.0, minRange = 8.0),
        "gas_mortar_sentry" to Defaults(300.0, 28, rpm = 60, scatter = 3.0, range = 96.0, minRange = 8.0),
        "flame_sentry" to Defaults(300.0, 400, range = 16.0),
        "laser_sentry" to Defaults(300.0, 0),
        "tesla_tower" to Defaults(300.0, 0, range = 12.0),
        "hmg_emplacement" to Defaults(400.0, 300, rpm = 600, damage = 15.0, range = null, minRange = null),
        "anti_tank_emplacement" to Defaults(400.0, 30, rpm = 30, damage = 200.0, range = null, minRange = null),
        "grenadier_battlement" to Defaults(400.0, 40, rpm = 60, range = null, minRange = null),
    )

    /** Adds one section per turret kind to the server config builder. */
    internal fun define(builder: ModConfigSpec.Builder) {
        for ((id, d) in DEFAULTS) {
            // The id becomes a section, so settings are addressed as, for example,
            // mortar_sentry.rpm.
            builder.push(id)
            // Kinds without an rpm get defaultRpm 1, which burstInterval never reads because their
            // rpm is null. Mortar example: default 60, configured 120, so burstInterval(20.0) = 20
            // * 60 / 120 = 10 ticks.
            configs[id] = TurretConfig(
                maxHealth = builder.defineInRange("maxHealth", d.health, 1.0, 100000.0),
                lifetimeTicks = builder.comment("-1 uses the global sentry lifetime, 0 never expires.")
                    .defineInRange("lifetimeTicks", -1, -1, Int.MAX_VALUE),
                ammunition = builder.defineInRange("ammunition", d.ammo, 0, 100000),
                rpm = d.rpm?.let { builder.defineInRange("rpm", it, 1, 6000) },
                damage = d.damage?.let { builder.defineInRange("damage", it, 0.0, 100000.0) },
                explosionResistance = builder.comment("Share of explosion damage the turret ignores.")
                    .defineInRange("explosionResistance", 0.5, 0.0, 1.0),
                scatterRadius = d.scatter?.let { builder.defineInRange("scatterRadius", it, 0.0, 32.0) },
                range = d.range?.let { builder.defineInRange("range", it, 1.0, 512.0) },
                minimumRange = d.minRange?.let { builder.defineInRange("minimumRange", it, 0.0, 512.0) },
                defaultRpm = d.rpm ?: 1,
            )
            // Closing the section here keeps the next kind from nesting inside this one.
            builder.pop()
        }
    }

    fun forType(type: EntityType<*>): TurretConfig? {
        // Touching the spec first makes sure the sections exist.
        HelldiversConfig.SPEC
        // Only the key's path is matched, so any type whose path is not in DEFAULTS gets null.
        return configs[BuiltInRegistries.ENTITY_TYPE.getKey(type).path]
    }

    fun changed() { revision++ }
}
