/*
 * Adds the orange light that flame jets throw on nearby surfaces. One screen-filling triangle
 * rebuilds each pixel's camera-relative position from the scene depth copy on unit 0 and sums, for
 * up to 16 jets, light that falls off with the distance to the jet's centre line. Jets use the
 * twelve-float layout of FlameJetVisual.volumeInstances. The pass blends additively and leaves the
 * premultiplied blend in place afterwards.
 */
package com.example.sbwhelldiver.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

final class FlameSurfaceLighting {
    private static final String VERTEX = """
            #version 330 core
            void main() { gl_Position = vec4(vec2((gl_VertexID << 1) & 2, gl_VertexID & 2) * 2.0 - 1.0, 0.0, 1.0); }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            out vec4 fragColor;
            uniform sampler2D SceneDepth;
            uniform vec2 Viewport;
            uniform mat4 InverseProjection;
            uniform mat3 InverseViewRotation;
            uniform int Count;
            uniform vec4 Start[16];
            uniform vec3 Reach[16];
            void main() {
                vec2 uv = gl_FragCoord.xy / Viewport;
                float depth = texture(SceneDepth, uv).r;
                if (depth >= 1.0) discard;
                vec4 view = InverseProjection * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
                vec3 p = InverseViewRotation * (view.xyz / view.w);
                float light = 0.0;
                for (int i = 0; i < Count; i++) {
                    float t = clamp(dot(p - Start[i].xyz, Reach[i]) / max(dot(Reach[i], Reach[i]), 1e-4), 0.0, 1.0);
                    float d = length(p - Start[i].xyz - Reach[i] * t);
                    light += Start[i].w / (1.0 + d * d);
                }
                fragColor = vec4(vec3(1.0, 0.45, 0.12) * min(light, 1.5) * 0.35, 0.0);
            }
            """;
    private static int program;
    private static int vao;
    private static int lit;

    private FlameSurfaceLighting() {}

    static String diagnostics() {
        return "flameLights=" + lit;
    }

    // camera is not needed for placement: the instances are already relative to it.
    static void draw(float[] flames, Vec3 camera, Matrix4f projection, Matrix3f inverseView, int width, int height) {
        if (program == 0) initialize();
        lit = Math.min(16, flames.length / 12);
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vao);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "InverseProjection"), false, new Matrix4f(projection).invert().get(stack.mallocFloat(16)));
            GL33C.glUniformMatrix3fv(GL33C.glGetUniformLocation(program, "InverseViewRotation"), false, inverseView.get(stack.mallocFloat(9)));
            // Start is the nozzle with the intensity in w, Reach the jet's full length vector.
            float[] start = new float[lit * 4], reach = new float[lit * 3];
            for (int i = 0; i < lit; i++) {
                int o = i * 12; float length = flames[o + 6];
                start[i * 4] = flames[o]; start[i * 4 + 1] = flames[o + 1]; start[i * 4 + 2] = flames[o + 2]; start[i * 4 + 3] = flames[o + 9];
                reach[i * 3] = flames[o + 3] * length; reach[i * 3 + 1] = flames[o + 4] * length; reach[i * 3 + 2] = flames[o + 5] * length;
            }
            GL33C.glUniform4fv(GL33C.glGetUniformLocation(program, "Start"), start);
            GL33C.glUniform3fv(GL33C.glGetUniformLocation(program, "Reach"), reach);
        }
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "Count"), lit);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "SceneDepth"), 0);
        GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "Viewport"), width, height);
        GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE, GL33C.GL_ZERO, GL33C.GL_ONE);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
        GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
    }

    static void release() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        program = vao = lit = 0;
    }

    private static void initialize() {
        program = FieldVolumeRenderer.program(VERTEX, FRAGMENT);
        vao = GL33C.glGenVertexArrays();
    }
}
