// Stand-in for com.mojang.blaze3d.vertex.ByteBufferBuilder (Minecraft), not shipped: a growable native byte buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) { buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder()); }

    ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer bigger = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + bytes)).order(ByteOrder.nativeOrder());
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        return buffer;
    }

    /** Hands out what was written since the last call and starts over. */
    ByteBuffer take() {
        ByteBuffer done = ByteBuffer.allocateDirect(buffer.position()).order(ByteOrder.nativeOrder());
        buffer.flip();
        done.put(buffer).flip();
        buffer.clear();
        return done;
    }

    @Override public void close() { buffer.clear(); }
}
