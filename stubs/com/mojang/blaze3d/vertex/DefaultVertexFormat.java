// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (Minecraft), not shipped: the vertex layouts in use.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX_COLOR =
            new VertexFormat(VertexFormat.Element.POSITION, VertexFormat.Element.UV0, VertexFormat.Element.COLOR);

    private DefaultVertexFormat() {}
}
