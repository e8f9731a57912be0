// Stand-in for com.mojang.blaze3d.vertex.MeshData (Minecraft), not shipped: built vertex bytes and their draw state.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {}

    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    MeshData(ByteBuffer vertexBuffer, DrawState drawState) { this.vertexBuffer = vertexBuffer; this.drawState = drawState; }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }
    public DrawState drawState() { return drawState; }
    @Override public void close() {}
}
