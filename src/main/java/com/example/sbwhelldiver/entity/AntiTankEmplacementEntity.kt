/*
 * The anti-tank emplacement: the mounted HMG's seat, aim and firing with a single barrel and its
 * own turret settings (slow rate of fire, heavy damage per round). Each shot kicks the aim hard
 * and lets it settle again (single-shot recoil); between shots the breech is fed, which the client
 * shows as the reload pose.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level

class AntiTankEmplacementEntity(type: EntityType<*>, level: Level) : HmgEmplacementEntity(type, level) {
    override val ammunitionCapacity: Int get() = turretConfig?.ammunition?.get() ?: 30
    override val nextBarrel: Int get() = 0
    // The client shows no levelling pose for this gun, so it fires from the first mount.
    override val needsFirstMountLevelling: Boolean get() = false
    override val singleShotAimRecoil: Boolean get() = true
    override val verticalAimKick: Float get() = 2.5f
    override val horizontalAimKick: Double get() = 0.6
}
