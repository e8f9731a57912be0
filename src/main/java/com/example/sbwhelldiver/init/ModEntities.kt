/*
 * Entity types of the mod. Every hellpod kind is its own type, so AssetCatalog and TurretConfigs
 * can look its profile and settings up by the type alone: nine sentry kinds sharing
 * SentryHellpodEntity, the emplacements, the shield generator, four mine dispensers and the
 * player pod. The rest are what those pods spawn: the ejected cap, bullets, grenades, wall panels,
 * the four mine kinds (one class, told apart by type), ground fire and mortar gas/smoke fields.
 */
package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementEntity
import com.example.sbwhelldiver.entity.GrenadierBattlementEntity
import com.example.sbwhelldiver.entity.GrenadierGrenadeEntity
import com.example.sbwhelldiver.entity.GrenadierWallPanelEntity
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.HellpodCapEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.entity.SentryBulletEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity
import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.level.Level
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

object ModEntities {
    val ENTITIES: DeferredRegister<EntityType<*>> = DeferredRegister.create(Registries.ENTITY_TYPE, "sbw_helldiver")

    private fun <T : Entity> entity(
        name: String, width: Float, height: Float, range: Int, factory: (EntityType<T>, Level) -> T,
        eyeHeight: Float? = null,
    ): DeferredHolder<EntityType<*>, EntityType<T>> = ENTITIES.register(name) { ->
        val builder = EntityType.Builder.of(EntityType.EntityFactory<T> { type, level -> factory(type, level) }, MobCategory.MISC)
            .sized(width, height)
        (eyeHeight?.let(builder::eyeHeight) ?: builder).clientTrackingRange(range).build(name)
    }

    // Hellpods are tracked from far away, as they fall from high above. A sentry's turret pivots
    // at its eye, the profile's aim height.
    private fun sentry(name: String) = entity(name, 2.65f, 2.6f, 64, ::SentryHellpodEntity, AssetCatalog.profile(name).aimHeight.toFloat())

    val GATLING_SENTRY = sentry("gatling_sentry")
    val AUTOCANNON_SENTRY = sentry("autocannon_sentry")
    val ROCKET_SENTRY = sentry("rocket_sentry")
    val MACHINE_GUN_SENTRY = sentry("machine_gun_sentry")
    val MORTAR_SENTRY = sentry("mortar_sentry")
    val GAS_MORTAR_SENTRY = sentry("gas_mortar_sentry")
    val FLAME_SENTRY = sentry("flame_sentry")
    val LASER_SENTRY = sentry("laser_sentry")
    val TESLA_TOWER = sentry("tesla_tower")

    val HMG_EMPLACEMENT = entity("hmg_emplacement", 2.65f, 2.6f, 64, ::HmgEmplacementEntity)
    val ANTI_TANK_EMPLACEMENT = entity("anti_tank_emplacement", 2.65f, 2.6f, 64, ::AntiTankEmplacementEntity)
    val GRENADIER_BATTLEMENT = entity("grenadier_battlement", 2.65f, 2.6f, 64, ::GrenadierBattlementEntity)
    val SHIELD_GENERATOR = entity("shield_generator", 2.65f, 2.6f, 64, ::ShieldGeneratorEntity)
    val ANTI_PERSONNEL_MINEFIELD = entity("anti_personnel_minefield", 2.65f, 2.6f, 64, ::MineDispenserEntity)
    val INCENDIARY_MINEFIELD = entity("incendiary_minefield", 2.65f, 2.6f, 64, ::MineDispenserEntity)
    val GAS_MINEFIELD = entity("gas_minefield", 2.65f, 2.6f, 64, ::MineDispenserEntity)
    val ANTI_TANK_MINEFIELD = entity("anti_tank_minefield", 2.65f, 2.6f, 64, ::MineDispenserEntity)
    val PLAYER_HELLPOD = entity("player_hellpod", 2.65f, 2.6f, 64, ::PlayerHellpodEntity)

    val HELLPOD_CAP = entity("hellpod_cap", 1.2f, 0.4f, 10, ::HellpodCapEntity)
    val SENTRY_BULLET = entity("sentry_bullet", 0.1f, 0.1f, 8, ::SentryBulletEntity)
    val GRENADIER_GRENADE = entity("grenadier_grenade", 0.25f, 0.25f, 8, ::GrenadierGrenadeEntity)
    val GRENADIER_WALL_PANEL = entity("grenadier_wall_panel", 1.0f, 1.5f, 10, ::GrenadierWallPanelEntity)
    val ANTI_PERSONNEL_MINE = entity("anti_personnel_mine", 0.5f, 0.2f, 10, ::AntiPersonnelMineEntity)
    val INCENDIARY_MINE = entity("incendiary_mine", 0.5f, 0.2f, 10, ::AntiPersonnelMineEntity)
    val GAS_MINE = entity("gas_mine", 0.5f, 0.2f, 10, ::AntiPersonnelMineEntity)
    val ANTI_TANK_MINE = entity("anti_tank_mine", 0.7f, 0.25f, 10, ::AntiPersonnelMineEntity)
    val GROUND_FIRE = entity("ground_fire", 1.0f, 0.2f, 10, ::GroundFireEntity)
    val MORTAR_FIELD = entity("mortar_field", 1.0f, 1.0f, 10, ::MortarFieldEntity)
}
