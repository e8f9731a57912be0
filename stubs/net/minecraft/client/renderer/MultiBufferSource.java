// Stand-in for net.minecraft.client.renderer.MultiBufferSource (Minecraft), not shipped: vertex consumer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);
}
