// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (Minecraft), not shipped: the chained vertex-writing calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer vertex(double x, double y, double z);

    VertexConsumer color(int r, int g, int b, int a);

    VertexConsumer uv(float u, float v);

    VertexConsumer uv2(int packedLight);

    void endVertex();

    default VertexConsumer vertex(Matrix4f matrix, float x, float y, float z) {
        Vector3f p = matrix.transformPosition(x, y, z, new Vector3f());
        return vertex(p.x, p.y, p.z);
    }

    default VertexConsumer color(float r, float g, float b, float a) {
        return color((int) (r * 255F), (int) (g * 255F), (int) (b * 255F), (int) (a * 255F));
    }
}
