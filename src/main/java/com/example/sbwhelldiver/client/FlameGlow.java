/*
 * Wraps an effect pass so it glows. The pass is drawn into an offscreen colour target the size of
 * the main one, with the normal premultiplied blend or an additive one. That target is then
 * blended back onto the framebuffer that was bound, with a ring-sampled blur of it added on top,
 * scaled by the glow strength (0 means no glow). The premultiplied blend is set again at the end.
 */
package com.example.sbwhelldiver.client;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

final class FlameGlow {
    private static final String FRAGMENT = """
            #version 330 core
            in vec2 uv;
            out vec4 fragColor;
            uniform sampler2D Source;
            uniform vec2 Texel;
            uniform float Strength;
            void main() {
                vec4 base = texture(Source, uv);
                vec3 glow = vec3(0.0);
                for (int i = 0; i < 12; i++) {
                    vec2 d = vec2(cos(float(i) * 0.5236), sin(float(i) * 0.5236)) * Texel;
                    glow += texture(Source, uv + d * 5.0).rgb + texture(Source, uv + d * 12.0).rgb;
                }
                fragColor = vec4(base.rgb + glow / 24.0 * Strength, base.a);
            }
            """;
    private static int program;
    private static int vao;
    private static int fbo;
    private static int color;
    private static int width;
    private static int height;

    private FlameGlow() {}

    static void render(int w, int h, Runnable pass) {
        wrap(w, h, 0f, false, pass);
    }

    static void render(int w, int h, float strength, Runnable pass) {
        wrap(w, h, strength, false, pass);
    }

    static void renderAdditive(int w, int h, float strength, Runnable pass) {
        wrap(w, h, strength, true, pass);
    }

    static void release() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (fbo != 0) GL33C.glDeleteFramebuffers(fbo);
        if (color != 0) GL33C.glDeleteTextures(color);
        program = vao = fbo = color = width = height = 0;
    }

    private static void wrap(int w, int h, float strength, boolean additive, Runnable pass) {
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D), target = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        if (program == 0) initialize();
        if (w != width || h != height) {
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, color);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA16F, w, h, 0, GL33C.GL_RGBA, GL33C.GL_FLOAT, (ByteBuffer) null);
            width = w; height = h;
        }
        // Unit 0 goes back to what the pass expects there (the scene depth copy).
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, fbo);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL33C.glClearBufferfv(GL33C.GL_COLOR, 0, stack.floats(0f, 0f, 0f, 0f));
        }
        blend(additive);
        pass.run();
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target);
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vao);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, color);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "Source"), 0);
        GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "Texel"), 1f / w, 1f / h);
        GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "Strength"), strength);
        blend(additive);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous);
        blend(false);
    }

    private static void blend(boolean additive) {
        if (additive) GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE, GL33C.GL_ZERO, GL33C.GL_ONE);
        else GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static void initialize() {
        program = FieldVolumeRenderer.program(FieldFogLayer.SCREEN_VERTEX, FRAGMENT);
        vao = GL33C.glGenVertexArrays(); fbo = GL33C.glGenFramebuffers(); color = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, color);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        // The image itself is allocated by wrap, which sees width 0 and sizes it.
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, fbo);
        GL33C.glFramebufferTexture2D(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, color, 0);
    }
}
