/*
 * The matrix that takes a camera-relative world point to clip space for HUD overlays: the
 * frame's projection times its model-view (camera rotation) matrix, as a fresh copy.
 */
package com.example.sbwhelldiver.client

import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import org.joml.Matrix4f

object WorldHudProjection {
    fun matrix(event: RenderLevelStageEvent): Matrix4f = Matrix4f(event.projectionMatrix).mul(event.modelViewMatrix)
}
