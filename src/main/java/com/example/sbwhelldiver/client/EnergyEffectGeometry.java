/*
 * Draws the shield and tesla energy effects with GL programs of their own instead of the game's
 * render pipeline. Each of the three instances collects quads through getBuffer into a
 * BufferBuilder. flush uploads them, grows a shared quad index buffer, sets uniforms and issues
 * one indexed draw. The static draw method runs the sequence: prepare (lazy initialize plus
 * view-projection and viewport), let the effect renderer write geometry, then flush. release frees
 * the GL objects, and the next prepare rebuilds them.
 */
package com.example.sbwhelldiver.client;

import com.example.sbwhelldiver.entity.SentryHellpodEntity;
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

final class EnergyEffectGeometry implements MultiBufferSource {
    private static final EnergyEffectGeometry shield = new EnergyEffectGeometry("shield_energy");
    private static final EnergyEffectGeometry arc = new EnergyEffectGeometry("tesla_arc");
    private static final EnergyEffectGeometry plasma = new EnergyEffectGeometry("tesla_plasma");
    /**
     * Incremented once per draw call in which the matching pass ran; read only by diagnostics.
     */
    private static long shieldFrames;
    private static long teslaFrames;

    private final ByteBufferBuilder storage = new ByteBufferBuilder(256 * 1024);
    private final String fragment;
    private BufferBuilder builder;
    private int program;
    private int vao;
    private int vbo;
    private int indices;
    private int indexCapacity;
    /**
     * True from the first getBuffer until flush or close, so one builder collects everything
     * written in between.
     */
    private boolean building;
    private Matrix4f viewProjection;
    private int width;
    private int height;

    private EnergyEffectGeometry(String fragment) { this.fragment = fragment; }

    static String diagnostics() {
        return "energyShield=" + shieldFrames + " energyTesla=" + teslaFrames;
    }

    static void release() {
        shield.close();
        arc.close();
        plasma.close();
    }

    private void close() {
        // A pending builder is built and its mesh closed so its memory is handed back before the
        // GL objects go.
        if (building) { builder.buildOrThrow().close(); building = false; }
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (vbo != 0) GL33C.glDeleteBuffers(vbo);
        if (indices != 0) GL33C.glDeleteBuffers(indices);
        // Zeroed ids make the next initialize create everything again.
        program = vao = vbo = indices = indexCapacity = 0;
    }

    private void initialize() throws IOException {
        // A program id of 0 means not yet built or an earlier failed attempt, so a failure is
        // retried on the next prepare.
        if (program != 0) return;
        int vs = FieldVolumeRenderer.shader(GL33C.GL_VERTEX_SHADER, FieldVolumeRenderer.source("energy.vsh"));
        int fs = 0;
        int candidate = 0;
        try {
            // The define is added only when the fragment text contains exactly "#version 150";
            // otherwise the shader compiles without it.
            String source = FieldVolumeRenderer.sourcePath("shaders/core/" + fragment + ".fsh")
                    .replace("#version 150", "#version 150\n#define SBW_ENERGY_POST");
            fs = FieldVolumeRenderer.shader(GL33C.GL_FRAGMENT_SHADER, source);
            candidate = GL33C.glCreateProgram();
            GL33C.glAttachShader(candidate, vs);
            GL33C.glAttachShader(candidate, fs);
            // Locations are bound before linking so they match the attribute pointers set up
            // below.
            GL33C.glBindAttribLocation(candidate, 0, "Position");
            GL33C.glBindAttribLocation(candidate, 1, "Color");
            GL33C.glBindAttribLocation(candidate, 2, "UV0");
            GL33C.glLinkProgram(candidate);
            if (GL33C.glGetProgrami(candidate, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) {
                throw new IllegalStateException(GL33C.glGetProgramInfoLog(candidate));
            }
            program = candidate;
            // Clearing candidate hands ownership to program, so the finally block deletes it only
            // when linking failed.
            candidate = 0;
        } finally {
            // Shaders are deleted whether or not linking succeeded; a linked program keeps working
            // without them.
            GL33C.glDeleteShader(vs);
            if (fs != 0) GL33C.glDeleteShader(fs);
            if (candidate != 0) GL33C.glDeleteProgram(candidate);
        }

        vao = GL33C.glGenVertexArrays();
        vbo = GL33C.glGenBuffers();
        indices = GL33C.glGenBuffers();
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, indices);
        GL33C.glEnableVertexAttribArray(0);
        // The 24-byte stride follows POSITION_TEX_COLOR: position floats at 0, UV floats at 12,
        // color bytes at 20, which is why attribute 1 points past attribute 2.
        GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 24, 0L);
        GL33C.glEnableVertexAttribArray(1);
        GL33C.glVertexAttribPointer(1, 4, GL33C.GL_UNSIGNED_BYTE, true, 24, 20L);
        GL33C.glEnableVertexAttribArray(2);
        GL33C.glVertexAttribPointer(2, 2, GL33C.GL_FLOAT, false, 24, 12L);
    }

    @Override public VertexConsumer getBuffer(RenderType ignored) {
        // The render type is ignored: every caller of one instance writes into the same builder
        // until flush.
        if (!building) {
            builder = new BufferBuilder(storage, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            building = true;
        }
        return builder;
    }

    private int uniform(String name) { return GL33C.glGetUniformLocation(program, name); }

    private void flush() {
        if (!building) return;
        // Cleared before any early return so the next getBuffer starts a fresh builder.
        building = false;
        MeshData mesh = builder.build();
        if (mesh == null) return;
        try {
            int count = mesh.drawState().vertexCount();
            if (count == 0) return;
            GL33C.glUseProgram(program);
            GL33C.glBindVertexArray(vao);
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
            GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, mesh.vertexBuffer(), GL33C.GL_STREAM_DRAW);
            // The index buffer only grows, so a smaller frame reuses it; it stays bound through
            // the VAO since initialize.
            if (count > indexCapacity) {
                // Rounded up to a multiple of 1024 vertices: 1500 gives (1500 + 1023) / 1024 *
                // 1024 = 2048, so 3072 indices.
                indexCapacity = (count + 1023) / 1024 * 1024;
                // Two triangles per quad
                IntBuffer data = BufferUtils.createIntBuffer(indexCapacity / 4 * 6);
                for (int i = 0; i < indexCapacity; i += 4) {
                    // The quad whose first vertex is i becomes triangles (i, i+1, i+2) and (i,
                    // i+2, i+3).
                    data.put(i).put(i + 1).put(i + 2).put(i).put(i + 2).put(i + 3);
                }
                data.flip();
                GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, data, GL33C.GL_STATIC_DRAW);
            }

            try (MemoryStack stack = MemoryStack.stackPush()) {
                GL33C.glUniformMatrix4fv(uniform("ViewProjection"), false, viewProjection.get(stack.mallocFloat(16)));
            }
            GL33C.glUniform1i(uniform("SceneDepth"), 0);
            GL33C.glUniform2f(uniform("Viewport"), width, height);
            GL33C.glUniform4f(uniform("ColorModulator"), 1f, 1f, 1f, 1f);
            GL33C.glUniform1f(uniform("GameTime"), RenderSystem.getShaderGameTime());
            GL33C.glUniform1f(uniform("FogStart"), RenderSystem.getShaderFogStart());
            GL33C.glUniform1f(uniform("FogEnd"), RenderSystem.getShaderFogEnd());
            if (this == shield) {
                // Shield parameters are copied from the game's shield shader instance; without it
                // nothing is drawn, though the mesh is still closed.
                ShaderInstance original = ShieldRenderTypes.shader();
                if (original == null) return;
                for (String name : new String[] {
                        "ShieldRadius", "Strength", "EffectTime", "BreakFlash", "EffectMode", "ViewVector",
                        "Hit0", "Hit1", "Hit2", "Hit3", "Hit4", "Hit5", "Hit6", "Hit7"}) {
                    Uniform source = original.getUniform(name);
                    if (source == null) continue;
                    FloatBuffer f = source.getFloatBuffer();
                    int location = uniform(name);
                    // Hit uniforms take four floats, ViewVector three, the rest one; a name this
                    // program lacks gets location -1, which GL ignores.
                    if (name.startsWith("Hit")) GL33C.glUniform4f(location, f.get(0), f.get(1), f.get(2), f.get(3));
                    else if (name.equals("ViewVector")) GL33C.glUniform3f(location, f.get(0), f.get(1), f.get(2));
                    else GL33C.glUniform1f(location, f.get(0));
                }
                // Color is alpha-blended while destination alpha is kept; the tesla branch adds
                // source color to the frame instead.
                GL33C.glBlendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ZERO, GL33C.GL_ONE);
            } else GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE, GL33C.GL_ZERO, GL33C.GL_ONE);
            // Alpha writes stay off for the draw; draw restores the mask afterwards.
            GL33C.glColorMask(true, true, true, false);
            // Six indices per four vertices: 1500 vertices give 375 quads and 2250 indices.
            GL33C.glDrawElements(GL33C.GL_TRIANGLES, (count / 4) * 6, GL33C.GL_UNSIGNED_INT, 0L);
        } finally {
            mesh.close();
        }
    }

    private void prepare(Matrix4f matrix, int w, int h) throws IOException {
        initialize();
        viewProjection = matrix;
        width = w;
        height = h;
    }

    static void draw(List<Entity> entities, float partial, Vec3 camera, Matrix4f projection,
                     Matrix3f inverseView, int width, int height) throws IOException {
        // With no entities, GL state is left untouched.
        if (entities.isEmpty()) return;
        // Only the 3x3 rotation of the inverted view is used; geometry arrives already relative to
        // the camera, so no translation is needed.
        Matrix4f viewProjection = new Matrix4f(projection).mul(new Matrix4f().set3x3(new Matrix3f(inverseView).invert()));
        if (entities.stream().anyMatch(entity -> entity instanceof ShieldGeneratorEntity)) {
            shield.prepare(viewProjection, width, height);
            // The shield instance is both the buffer source and, via shield::flush, the callback
            // that draws what was written.
            ShieldGeneratorClient.INSTANCE.renderScene(partial, camera, new PoseStack(), shield, shield::flush);
            shieldFrames++;
        }
        if (entities.stream().anyMatch(entity -> entity instanceof SentryHellpodEntity)) {
            arc.prepare(viewProjection, width, height);
            plasma.prepare(viewProjection, width, height);
            // Full color mask for the additive glow pass; flush then turns alpha writes off again.
            GL33C.glColorMask(true, true, true, true);
            FlameGlow.renderAdditive(width, height, 0.24f, () -> {
                // Arc geometry goes to arc; every other render type, not only plasma, goes to
                // plasma.
                MultiBufferSource buffers = type -> (type == TeslaRenderTypes.ARC ? arc : plasma).getBuffer(type);
                for (Entity entity : entities) {
                    if (entity instanceof SentryHellpodEntity tower) {
                        // Each tower is posed relative to the camera to match the rotation-only
                        // view-projection.
                        Vec3 at = tower.getPosition(partial).subtract(camera);
                        PoseStack pose = new PoseStack();
                        pose.translate(at.x, at.y, at.z);
                        TeslaTowerClient.INSTANCE.render(tower, partial, pose, buffers);
                    }
                }
                arc.flush();
                plasma.flush();
            });
            teslaFrames++;
        }
        // Restores full color writes and a premultiplied-alpha blend after either pass.
        GL33C.glColorMask(true, true, true, true);
        GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
    }
}
