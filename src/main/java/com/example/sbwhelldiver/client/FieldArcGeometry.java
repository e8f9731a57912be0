/*
 * Marks the edge of each fog field with a low glowing band: a 48-segment ring of quads at the
 * field's radius, half a block tall, tinted like the field's fog and fading out towards its top.
 * The ring is built on the CPU relative to the camera as seven floats per vertex (x, y, z, r, g, b,
 * a, premultiplied) and drawn in one call; fragments behind the scene depth copy on unit 0 are
 * discarded.
 */
package com.example.sbwhelldiver.client;

import com.example.sbwhelldiver.entity.MortarFieldEntity;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

final class FieldArcGeometry {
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
    private static final int SEGMENTS = 48;
    private static int program;
    private static int vao;
    private static int vbo;

    private FieldArcGeometry() {}

    static void draw(List<MortarFieldEntity> fields, float partial, Vec3 camera, Matrix4f projection,
                     Matrix3f inverseView, int width, int height) {
        if (fields.isEmpty()) return;
        float[] data = new float[fields.size() * SEGMENTS * 6 * 7];
        int n = 0;
        for (MortarFieldEntity field : fields) {
            Vec3 at = field.getPosition(partial).subtract(camera);
            boolean gas = field.getKind() == MortarFieldEntity.Kind.GAS;
            float r = gas ? .48f : .82f, g = gas ? .55f : .84f, b = gas ? .15f : .86f, a = .3f, radius = (float) field.getRadius();
            for (int s = 0; s < SEGMENTS; s++) {
                double a0 = s * 2 * Math.PI / SEGMENTS, a1 = (s + 1) * 2 * Math.PI / SEGMENTS;
                float x0 = (float) (at.x + Math.cos(a0) * radius), z0 = (float) (at.z + Math.sin(a0) * radius);
                float x1 = (float) (at.x + Math.cos(a1) * radius), z1 = (float) (at.z + Math.sin(a1) * radius);
                float bottom = (float) at.y, top = bottom + .5f;
                // Two triangles per segment; bottom corners carry the colour, top corners fade to 0.
                float[][] corners = {{x0, bottom, z0, a}, {x1, bottom, z1, a}, {x1, top, z1, 0}, {x0, bottom, z0, a}, {x1, top, z1, 0}, {x0, top, z0, 0}};
                for (float[] c : corners) {
                    data[n++] = c[0]; data[n++] = c[1]; data[n++] = c[2];
                    data[n++] = r * c[3]; data[n++] = g * c[3]; data[n++] = b * c[3]; data[n++] = c[3];
                }
            }
        }
        drawColored(data, n / 7, FieldVolumeRenderer.viewProjection(projection, inverseView), width, height);
    }

    /**
     * Draws premultiplied coloured triangles (seven floats a vertex: x, y, z, r, g, b, a) with this
     * class's program; MineGlowGeometry draws its glow through it too.
     */
    static void drawColored(float[] data, int vertices, Matrix4f viewProjection, int width, int height) {
        if (program == 0) initialize();
        FieldVolumeRenderer.drawTriangles(program, vao, vbo, data, vertices, viewProjection, width, height);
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
