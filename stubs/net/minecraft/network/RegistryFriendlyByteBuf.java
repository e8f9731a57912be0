// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (Minecraft), not shipped: a growable byte buffer that writes the packet field types and reads them back in order.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class RegistryFriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex, readerIndex;

    public int readableBytes() { return writerIndex - readerIndex; }

    private ByteBuffer put(int size) {
        if (writerIndex + size > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + size));
        ByteBuffer view = ByteBuffer.wrap(data, writerIndex, size);
        writerIndex += size;
        return view;
    }

    private ByteBuffer take(int size) {
        if (size > readableBytes()) throw new IndexOutOfBoundsException("Reading " + size + " bytes with " + readableBytes() + " left");
        ByteBuffer view = ByteBuffer.wrap(data, readerIndex, size);
        readerIndex += size;
        return view;
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean v) { put(1).put((byte) (v ? 1 : 0)); return this; }
    public boolean readBoolean() { return take(1).get() != 0; }
    public RegistryFriendlyByteBuf writeFloat(float v) { put(4).putFloat(v); return this; }
    public float readFloat() { return take(4).getFloat(); }
    public RegistryFriendlyByteBuf writeDouble(double v) { put(8).putDouble(v); return this; }
    public double readDouble() { return take(8).getDouble(); }
    public RegistryFriendlyByteBuf writeLong(long v) { put(8).putLong(v); return this; }
    public long readLong() { return take(8).getLong(); }

    /** Seven bits a byte, low bits first; the high bit says that more follow. */
    public RegistryFriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { put(1).put((byte) ((v & 0x7F) | 0x80)); v >>>= 7; }
        put(1).put((byte) v);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = take(1).get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public RegistryFriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); return writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    /**
     * No length limit is checked here, whereas Minecraft's writeUtf rejects strings longer than
     * 32767 characters.
     */
    public RegistryFriendlyByteBuf writeUtf(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        put(bytes.length).put(bytes);
        return this;
    }

    /**
     * The decoded length is not bounded here, unlike Minecraft, which rejects strings over its
     * maximum length.
     */
    public String readUtf() {
        int length = readVarInt();
        byte[] bytes = new byte[length];
        take(length).get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public RegistryFriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    /**
     * Any text is accepted, because parse does no checks, whereas Minecraft rejects ids that
     * contain characters outside its allowed set.
     */
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
}
