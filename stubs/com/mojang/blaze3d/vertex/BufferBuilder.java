// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (Minecraft), not shipped: writes vertices into bytes in the format's element order.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder storage;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private double x, y, z;
    private float u, v;
    private int r = 255, g = 255, b = 255, a = 255, light;

    public BufferBuilder(ByteBufferBuilder storage, VertexFormat.Mode mode, VertexFormat format) {
        this.storage = storage; this.mode = mode; this.format = format;
    }

    @Override public VertexConsumer vertex(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
    @Override public VertexConsumer color(int r, int g, int b, int a) { this.r = r; this.g = g; this.b = b; this.a = a; return this; }
    @Override public VertexConsumer uv(float u, float v) { this.u = u; this.v = v; return this; }
    @Override public VertexConsumer uv2(int packedLight) { light = packedLight; return this; }

    @Override
    public void endVertex() {
        ByteBuffer out = storage.reserve(format.getVertexSize());
        for (VertexFormat.Element e : format.getElements()) {
            switch (e) {
                case POSITION -> out.putFloat((float) x).putFloat((float) y).putFloat((float) z);
                case UV0 -> out.putFloat(u).putFloat(v);
                case COLOR -> out.put((byte) r).put((byte) g).put((byte) b).put((byte) a);
                case UV2 -> out.putShort((short) (light & 0xFFFF)).putShort((short) (light >>> 16));
                // Writes zero for the normal, since no normal setter exists here; Minecraft's
                // builder stores the normal it is given.
                case NORMAL -> out.putInt(0);
            }
        }
        vertices++;
    }

    /** Null when nothing was written. */
    public MeshData build() {
        // Resets and stays usable after build; Minecraft's builder stops building and throws on
        // further use.
        int count = vertices;
        vertices = 0;
        ByteBuffer bytes = storage.take();
        return count == 0 ? null : new MeshData(bytes, new MeshData.DrawState(format, count, mode));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
