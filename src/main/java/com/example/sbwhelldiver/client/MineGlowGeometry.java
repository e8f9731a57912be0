/*
 * Draws the glow triangles held for the current frame: each vertex is seven floats (x, y, z
 * relative to the camera, then premultiplied r, g, b, a), transformed by the combined projection
 * and model-view matrix it is given. beginFrame empties the list; nothing in the mod adds to it
 * yet, so draw only runs when vertices are held. They are drawn through FieldArcGeometry's
 * coloured-triangle program, which discards fragments behind the scene depth copy on unit 0.
 */
package com.example.sbwhelldiver.client;

import java.util.ArrayList;

import org.joml.Matrix4f;

final class MineGlowGeometry {
    private static final ArrayList<float[]> vertices = new ArrayList<>();

    private MineGlowGeometry() {}

    static void beginFrame() {
        vertices.clear();
    }

    static int vertexCount() {
        return vertices.size();
    }

    static void draw(Matrix4f viewProjection, int width, int height) {
        float[] data = new float[vertices.size() * 7];
        for (int i = 0; i < vertices.size(); i++) System.arraycopy(vertices.get(i), 0, data, i * 7, 7);
        FieldArcGeometry.drawColored(data, vertices.size(), viewProjection, width, height);
    }

    // The GL objects it draws with belong to FieldArcGeometry, which releases them.
    static void release() {}
}
