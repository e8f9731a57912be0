/*
 * The lid a hellpod blows off when it deploys. ejectFrom puts it on the pod's top and throws it up
 * and off to a random side; it then falls under gravity, slides to a stop on the ground and is
 * removed after LIFETIME ticks. It saves nothing.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MoverType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

class HellpodCapEntity(type: EntityType<*>, level: Level) : Entity(type, level) {
    companion object {
        const val LIFETIME = 200
    }

    /** Up at 0.6 per tick and 0.25 sideways in a random direction, turned to match. */
    fun ejectFrom(pod: AbstractHellpodEntity) {
        val yaw = random.nextFloat() * 360f
        moveTo(pod.x, pod.boundingBox.maxY, pod.z, yaw, 0f)
        deltaMovement = Vec3(0.0, 0.0, 0.25).yRot(Math.toRadians(-yaw.toDouble()).toFloat()).add(0.0, 0.6, 0.0)
    }

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {}

    // Vanilla-like gravity and air drag; ground contact kills the bounce and slows the slide.
    override fun tick() {
        super.tick()
        deltaMovement = deltaMovement.add(0.0, -0.04, 0.0)
        move(MoverType.SELF, deltaMovement)
        deltaMovement = deltaMovement.scale(if (onGround()) 0.5 else 0.98)
        if (!level().isClientSide && tickCount >= LIFETIME) discard()
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {}
    override fun addAdditionalSaveData(tag: CompoundTag) {}
}
