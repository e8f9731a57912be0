/*
 * Draws the glow triangles held for the current frame: each vertex is seven floats (x, y, z
 * relative to the camera, then premultiplied r, g, b, a), transformed by the combined projection
 * and model-view matrix it is given. beginFrame empties the list; nothing in the mod adds to it
 * yet, so draw only runs when vertices are held. Fragments behind the scene depth copy on unit 0
 * are discarded.
 */
package com.example.sbwhelldiver.client;

import java.util.ArrayList;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

final class MineGlowGeometry {
    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 Position;
            layout(location = 1) in vec4 Color;
            uniform mat4 ViewProjection;
            out vec4 color;
            void main() { color = Color; gl_Position = ViewProjection * vec4(Position, 1.0); }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            in vec4 color;
            out vec4 fragColor;
            uniform sampler2D SceneDepth;
            uniform vec2 Viewport;
            void main() {
                if (gl_FragCoord.z > texture(SceneDepth, gl_FragCoord.xy / Viewport).r) discard;
                fragColor = color;
            }
            """;
    private static final ArrayList<float[]> vertices = new ArrayList<>();
    private static int program;
    private static int vao;
    private static int vbo;

    private MineGlowGeometry() {}

    static void beginFrame() {
        vertices.clear();
    }

    static int vertexCount() {
        return vertices.size();
    }

    static void draw(Matrix4f viewProjection, int width, int height) {
        if (program == 0) initialize();
        float[] data = new float[vertices.size() * 7];
        for (int i = 0; i < vertices.size(); i++) System.arraycopy(vertices.get(i), 0, data, i * 7, 7);
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, data, GL33C.GL_STREAM_DRAW);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ViewProjection"), false, viewProjection.get(stack.mallocFloat(16)));
        }
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "SceneDepth"), 0);
        GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "Viewport"), width, height);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, vertices.size());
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
        // 28-byte stride: position at 0, premultiplied colour at 12.
        GL33C.glEnableVertexAttribArray(0); GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 28, 0L);
        GL33C.glEnableVertexAttribArray(1); GL33C.glVertexAttribPointer(1, 4, GL33C.GL_FLOAT, false, 28, 12L);
    }
}
