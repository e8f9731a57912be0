/*
 * Draws the laser sentry vertices from LaserPostVisual.collect: triangles of ten floats each
 * (camera-relative x, y, z, then u, v, mode, r, g, b, a). Mode 0 is a beam with soft edges across
 * v, mode 1 a round end flare, modes 2 and 3 the flat heat gauge. Fragments behind the scene depth
 * copy on unit 0 are discarded. The program, VAO and VBO are built on first use.
 */
package com.example.sbwhelldiver.client;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

final class LaserEffectGeometry {
    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 Position;
            layout(location = 1) in vec3 UvMode;
            layout(location = 2) in vec4 Color;
            uniform mat4 ViewProjection;
            out vec3 uvMode;
            out vec4 color;
            void main() { uvMode = UvMode; color = Color; gl_Position = ViewProjection * vec4(Position, 1.0); }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            in vec3 uvMode;
            in vec4 color;
            out vec4 fragColor;
            uniform sampler2D SceneDepth;
            uniform vec2 Viewport;
            void main() {
                if (gl_FragCoord.z > texture(SceneDepth, gl_FragCoord.xy / Viewport).r) discard;
                float shape = uvMode.z < 0.5 ? 1.0 - abs(uvMode.y * 2.0 - 1.0)
                        : uvMode.z < 1.5 ? max(0.0, 1.0 - length(uvMode.xy * 2.0 - 1.0)) : 1.0;
                float a = color.a * shape;
                fragColor = vec4(color.rgb * a, a);
            }
            """;
    private static int program;
    private static int vao;
    private static int vbo;
    private static int vertices;

    private LaserEffectGeometry() {}

    static String diagnostics() {
        return "laserVertices=" + vertices;
    }

    static void draw(float[] data, Matrix4f projection, Matrix3f inverseView, int width, int height) {
        if (program == 0) initialize();
        vertices = data.length / 10;
        FieldVolumeRenderer.drawTriangles(program, vao, vbo, data, vertices, FieldVolumeRenderer.viewProjection(projection, inverseView), width, height);
    }

    static void release() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (vbo != 0) GL33C.glDeleteBuffers(vbo);
        program = vao = vbo = vertices = 0;
    }

    private static void initialize() {
        program = FieldVolumeRenderer.program(VERTEX, FRAGMENT);
        vao = GL33C.glGenVertexArrays(); vbo = GL33C.glGenBuffers();
        GL33C.glBindVertexArray(vao); GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        // 40-byte stride: position at 0, u, v and mode at 12, colour at 24.
        GL33C.glEnableVertexAttribArray(0); GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 40, 0L);
        GL33C.glEnableVertexAttribArray(1); GL33C.glVertexAttribPointer(1, 3, GL33C.GL_FLOAT, false, 40, 12L);
        GL33C.glEnableVertexAttribArray(2); GL33C.glVertexAttribPointer(2, 4, GL33C.GL_FLOAT, false, 40, 24L);
    }
}
