/*
 * Draws orbital laser beams as camera-facing quads between two camera-relative points, bright in
 * the middle and soft at the edges; fragments behind the scene depth copy on unit 0 are discarded.
 * collect gathers the beams to draw this frame, six vertices of four floats (x, y, z, across) per
 * beam are uploaded and drawn in one call.
 */
package com.example.sbwhelldiver.client;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

final class OrbitalBeamGeometry {
    /** One beam from from to to, both relative to the camera, radius blocks wide on each side. */
    record Beam(Vec3 from, Vec3 to, float radius) {}

    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 Position;
            layout(location = 1) in float Across;
            uniform mat4 ViewProjection;
            out float across;
            void main() { across = Across; gl_Position = ViewProjection * vec4(Position, 1.0); }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            in float across;
            out vec4 fragColor;
            uniform sampler2D SceneDepth;
            uniform vec2 Viewport;
            void main() {
                if (gl_FragCoord.z > texture(SceneDepth, gl_FragCoord.xy / Viewport).r) discard;
                float a = 1.0 - across * across;
                fragColor = vec4(mix(vec3(1.0, 0.3, 0.1), vec3(1.0, 0.9, 0.8), a * a) * a, a);
            }
            """;
    private static int program;
    private static int vao;
    private static int vbo;

    private OrbitalBeamGeometry() {}

    static List<Beam> collect(float partial, Vec3 camera) {
        // No orbital strike exists in the mod, so there are never beams to collect.
        return List.of();
    }

    static void draw(List<Beam> beams, Matrix4f projection, Matrix3f inverseView, int width, int height) {
        if (program == 0) initialize();
        float[] data = new float[beams.size() * 6 * 4];
        int n = 0;
        for (Beam beam : beams) {
            // The side axis is perpendicular to the beam and to the view ray to its start.
            Vec3 side = beam.to().subtract(beam.from()).cross(beam.from()).normalize().scale(beam.radius());
            Vec3[] corners = {beam.from().subtract(side), beam.from().add(side), beam.to().add(side), beam.to().subtract(side)};
            for (int c : new int[]{0, 1, 2, 0, 2, 3}) {
                data[n++] = (float) corners[c].x; data[n++] = (float) corners[c].y; data[n++] = (float) corners[c].z;
                data[n++] = c == 0 || c == 3 ? -1f : 1f;
            }
        }
        FieldVolumeRenderer.drawTriangles(program, vao, vbo, data, n / 4, FieldVolumeRenderer.viewProjection(projection, inverseView), width, height);
    }

    static void release() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (vbo != 0) GL33C.glDeleteBuffers(vbo);
        program = vao = vbo = 0;
    }

    private static void initialize() {
        program = FieldVolumeRenderer.program(VERTEX, FRAGMENT);
        vao = GL33C.glGenVertexArrays(); vbo = GL33C.glGenBuffers();
        GL33C.glBindVertexArray(vao); GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        // 16-byte stride: position at 0, the across coordinate (-1 to 1) at 12.
        GL33C.glEnableVertexAttribArray(0); GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 16, 0L);
        GL33C.glEnableVertexAttribArray(1); GL33C.glVertexAttribPointer(1, 1, GL33C.GL_FLOAT, false, 16, 12L);
    }
}
