/*
 * Impact volumes of orbital laser strikes for the volume renderer, in the twelve-float instance
 * layout of FlameJetVisual.volumeInstances so they can be merged with the flame jets.
 */
package com.example.sbwhelldiver.client

import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.world.phys.Vec3

object OrbitalLaserImpact {
    // No orbital strike exists in the mod, so there are never impacts to draw.
    fun volumeInstances(partial: Float, camera: Vec3, frustum: Frustum): FloatArray = floatArrayOf()
}
