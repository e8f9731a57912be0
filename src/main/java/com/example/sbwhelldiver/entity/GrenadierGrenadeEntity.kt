/*
 * The grenadier battlement's grenade: it flies like an emplacement round and explodes where it
 * meets a block or an entity, hurting what is around, with no damage to blocks.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.tools.CustomExplosion
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

class GrenadierGrenadeEntity(type: EntityType<out GrenadierGrenadeEntity>, level: Level) : SentryBulletEntity(type, level) {
    override fun onImpact(at: Vec3, target: Entity?) {
        CustomExplosion.Builder(this).attacker(owner).position(at).radius(RADIUS).damage(DAMAGE).keepBlock().explode()
        discard()
    }

    companion object {
        const val RADIUS = 3f
        const val DAMAGE = 25f
    }
}
