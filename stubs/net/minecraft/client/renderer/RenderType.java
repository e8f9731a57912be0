// Stand-in for net.minecraft.client.renderer.RenderType (Minecraft), not shipped: a named vertex format and primitive mode.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType {
    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        this.name = name; this.format = format; this.mode = mode;
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    @Override public String toString() { return name; }
}
