/*
 * Draws flame jets and impact volumes as camera-facing tapered quads, one instance per twelve
 * floats (nozzle x, y, z relative to the camera, unit direction, length, nozzle radius, end
 * radius, intensity, seconds spraying, seed), the layout FlameJetVisual.volumeInstances gives.
 * Corners come from gl_VertexID, so the VAO only carries the instance buffer. Colour runs from a
 * hot core to a dim tip with a time-driven flicker; fragments behind the scene depth copy on unit
 * 0 are discarded.
 */
package com.example.sbwhelldiver.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

final class FlameVolumeGeometry {
    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 Nozzle;
            layout(location = 1) in vec3 Direction;
            layout(location = 2) in vec3 Shape;
            layout(location = 3) in vec3 Params;
            uniform mat4 ViewProjection;
            out vec2 local;
            out vec3 params;
            void main() {
                vec2 corner = vec2(gl_VertexID & 1, gl_VertexID >> 1);
                vec3 axis = Nozzle + Direction * Shape.x * corner.y;
                vec3 side = cross(Direction, axis);
                side = dot(side, side) < 1e-6 ? vec3(0.0, 1.0, 0.0) : normalize(side);
                float radius = mix(Shape.y, Shape.z, corner.y);
                local = vec2(corner.x * 2.0 - 1.0, corner.y);
                params = Params;
                gl_Position = ViewProjection * vec4(axis + side * radius * local.x, 1.0);
            }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            in vec2 local;
            in vec3 params;
            out vec4 fragColor;
            uniform sampler2D SceneDepth;
            uniform vec2 Viewport;
            uniform float Time;
            void main() {
                if (gl_FragCoord.z > texture(SceneDepth, gl_FragCoord.xy / Viewport).r) discard;
                float flicker = 0.8 + 0.2 * sin(local.y * 23.0 - (Time + params.y) * 14.0 + params.z);
                float a = params.x * (1.0 - local.x * local.x) * (1.0 - local.y) * flicker;
                vec3 hot = mix(vec3(1.0, 0.85, 0.45), vec3(0.9, 0.25, 0.05), local.y);
                fragColor = vec4(hot * a, a * 0.8);
            }
            """;
    private static int program;
    private static int vao;
    private static int vbo;
    private static int instances;

    private FlameVolumeGeometry() {}

    static String diagnostics() {
        return "flameVolumes=" + instances;
    }

    // camera is not needed for placement: the instances are already relative to it.
    static void draw(float[] flames, Matrix4f projection, Matrix3f inverseView, Vec3 camera, int width, int height, float time) {
        if (program == 0) initialize();
        instances = flames.length / 12;
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, flames, GL33C.GL_STREAM_DRAW);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            Matrix4f viewProjection = FieldVolumeRenderer.viewProjection(projection, inverseView);
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ViewProjection"), false, viewProjection.get(stack.mallocFloat(16)));
        }
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "SceneDepth"), 0);
        GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "Viewport"), width, height);
        GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "Time"), time);
        GL33C.glDrawArraysInstanced(GL33C.GL_TRIANGLE_STRIP, 0, 4, instances);
    }

    static void release() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (vbo != 0) GL33C.glDeleteBuffers(vbo);
        program = vao = vbo = instances = 0;
    }

    private static void initialize() {
        program = FieldVolumeRenderer.program(VERTEX, FRAGMENT);
        vao = GL33C.glGenVertexArrays(); vbo = GL33C.glGenBuffers();
        GL33C.glBindVertexArray(vao); GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        // Four vec3 attributes per 48-byte instance, each advancing once per instance.
        for (int i = 0; i < 4; i++) {
            GL33C.glEnableVertexAttribArray(i); GL33C.glVertexAttribPointer(i, 3, GL33C.GL_FLOAT, false, 48, i * 12L); GL33C.glVertexAttribDivisor(i, 1);
        }
    }
}
