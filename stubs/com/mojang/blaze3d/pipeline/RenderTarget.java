// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (Minecraft), not shipped: a framebuffer's size and GL ids (0 = default framebuffer).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width, height;
    public int frameBufferId;
    protected int depthBufferId;

    public RenderTarget(int width, int height) { this.width = width; this.height = height; }

    public int getDepthTextureId() { return depthBufferId; }

    // Host hook: GL objects the host created for this target.
    public void setupStandIn(int width, int height, int frameBufferId, int depthTextureId) {
        this.width = width; this.height = height; this.frameBufferId = frameBufferId; this.depthBufferId = depthTextureId;
    }
}
