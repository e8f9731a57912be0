// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (Minecraft), not shipped: an ordered list of vertex elements and its byte layout.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    public enum Element {
        POSITION(12), COLOR(4), UV0(8), UV2(4), NORMAL(4);

        final int bytes;

        Element(int bytes) { this.bytes = bytes; }
    }

    public enum Mode {
        LINES(2), TRIANGLES(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) { this.primitiveLength = primitiveLength; }
    }

    private final List<Element> elements;
    private final int vertexSize;

    public VertexFormat(Element... elements) {
        this.elements = List.of(elements);
        int size = 0;
        for (Element e : elements) size += e.bytes;
        this.vertexSize = size;
    }

    public List<Element> getElements() { return elements; }
    public int getVertexSize() { return vertexSize; }
}
