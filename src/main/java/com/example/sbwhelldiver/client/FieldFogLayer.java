/*
 * Half-resolution offscreen target for the fog-field pass. begin sizes it to the fog size, binds
 * it for drawing, clears it to transparent and sets the viewport to it. composite binds the given
 * framebuffer again at full size and blends the fog texture over it with one screen-filling
 * triangle (linear filtering does the upscale), using the premultiplied blend already set. It
 * then puts the scene depth copy back on unit 0 for the passes that follow.
 */
package com.example.sbwhelldiver.client;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

final class FieldFogLayer {
    /** One screen-filling triangle with its 0..1 uv, drawn without vertex attributes. */
    static final String SCREEN_VERTEX = """
            #version 330 core
            out vec2 uv;
            void main() {
                uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
            }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            in vec2 uv;
            out vec4 fragColor;
            uniform sampler2D Fog;
            void main() { fragColor = texture(Fog, uv); }
            """;
    private static int program;
    private static int vao;
    private static int fbo;
    private static int color;
    private static int width;
    private static int height;

    private FieldFogLayer() {}

    static void begin(int w, int h) {
        if (program == 0) initialize();
        if (w != width || h != height) {
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, color);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA16F, w, h, 0, GL33C.GL_RGBA, GL33C.GL_FLOAT, (ByteBuffer) null);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous);
            width = w; height = h;
        }
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, fbo);
        GL33C.glViewport(0, 0, w, h);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL33C.glClearBufferfv(GL33C.GL_COLOR, 0, stack.floats(0f, 0f, 0f, 0f));
        }
    }

    // projection is not needed: the fog was already clipped against the scene depth when drawn.
    static void composite(int target, int depth, int w, int h, Matrix4f projection) {
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target);
        GL33C.glViewport(0, 0, w, h);
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vao);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, color);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "Fog"), 0);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, depth);
    }

    static void release() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (fbo != 0) GL33C.glDeleteFramebuffers(fbo);
        if (color != 0) GL33C.glDeleteTextures(color);
        program = vao = fbo = color = width = height = 0;
    }

    private static void initialize() {
        program = FieldVolumeRenderer.program(SCREEN_VERTEX, FRAGMENT);
        vao = GL33C.glGenVertexArrays(); fbo = GL33C.glGenFramebuffers(); color = GL33C.glGenTextures();
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, color);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous);
        // The image itself is allocated by begin, which sees width 0 and sizes it.
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, fbo);
        GL33C.glFramebufferTexture2D(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, color, 0);
    }
}
