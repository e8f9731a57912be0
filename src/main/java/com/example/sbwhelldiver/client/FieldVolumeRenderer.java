/*
 * Draws volumetric area effects on top of the main render target after the level has rendered: fog
 * fields from mortar-field entities, flame and impact volumes, orbital beams, lasers, energy
 * shields and mine glow. render handles each stage event. It collects what is visible and returns
 * early when there is nothing to draw or after a failure. Otherwise it saves every piece of GL
 * state it touches, builds the shader program, noise and depth-copy resources on first use, copies
 * the scene depth, and hands each effect family to its geometry helper. It restores the saved
 * state in a finally block. Static fields hold GL handles and cached uniform locations across
 * frames. requestReload makes the next drawing pass release and rebuild them, and an exception
 * blocks drawing until then.
 */
package com.example.sbwhelldiver.client;

import com.example.sbwhelldiver.entity.MortarFieldEntity;
import com.example.sbwhelldiver.entity.SentryHellpodEntity;
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

@EventBusSubscriber(modid = "sbw_helldiver", value = Dist.CLIENT)
public final class FieldVolumeRenderer {
    /**
     * Linked program for the fog-field pass, 0 until initialize links it; a non-zero value is what
     * makes initialize return at once.
     */
    private static int program;
    private static int vao;
    private static int noise;
    /**
     * Texture holding a copy of the main target's depth, attached to depthFbo as its only
     * attachment; bound to unit 0 for every pass that samples scene depth.
     */
    private static int depth;
    private static int depthFbo;
    /**
     * Size and internal format the depth copy was last allocated with; any mismatch with the main
     * target reallocates it, and release zeroes them so the next pass always reallocates.
     */
    private static int width;
    private static int height;
    private static int depthFormat;
    /**
     * 33 by 33 single-channel float texture that each field's terrain floor heights are uploaded
     * into just before that field is drawn.
     */
    private static int terrain;
    /**
     * Uniform locations by name, valid only for the current program, which is why release clears
     * the cache along with the program.
     */
    private static final HashMap<String, Integer> uniforms = new HashMap<>();
    /**
     * Set when a drawing pass throws; render skips all drawing while it is set and no reload is
     * pending.
     */
    private static boolean failed;
    /**
     * Volatile so a request made on another thread is seen by the render thread on its next event.
     */
    private static volatile boolean reload;
    /**
     * frames counts drawing passes that finished without an exception, events counts AFTER_LEVEL
     * non-shadow events, and visible is how many fog fields passed culling in the latest event.
     */
    private static long frames;
    private static long events;
    private static int visible;

    /**
     * Builds one line from the counters here and the diagnostics of four helper classes, with
     * isReady evaluated at call time.
     */
    public static String diagnostics() {
        return "events=" + events + " frames=" + frames + " fields=" + visible + " ready=" + isReady()
                + " depthFormat=" + depthFormat + " " + FlameVolumeGeometry.diagnostics()
                + " " + FlameSurfaceLighting.diagnostics()
                + " " + LaserEffectGeometry.diagnostics()
                + " " + EnergyEffectGeometry.diagnostics();
    }

    public static void requestReload() {
        reload = true;
    }

    public static boolean isReady() {
        return program != 0 && !failed;
    }

    public static long renderedFrames() {
        return frames;
    }

    /**
     * Deletes the GL objects owned by the helpers and by this class, then zeroes every handle so
     * initialize builds them again. It also zeroes the size and format fields so the depth copy is
     * reallocated. It clears failed and reload, which is how a reload lifts a failure. It issues
     * GL calls, so it must run with the context current, as it does inside render.
     */
    private static void release() {
        FieldFogLayer.release(); FieldTerrainMask.clear(); uniforms.clear();
        MineGlowGeometry.release(); EnergyEffectGeometry.release(); FieldArcGeometry.release(); FlameVolumeGeometry.release(); FlameGlow.release(); FlameSurfaceLighting.release();
        LaserEffectGeometry.release(); OrbitalBeamGeometry.release();
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao); if (terrain != 0) GL33C.glDeleteTextures(terrain); if (noise != 0) GL33C.glDeleteTextures(noise);
        if (depth != 0) GL33C.glDeleteTextures(depth); if (depthFbo != 0) GL33C.glDeleteFramebuffers(depthFbo);
        program = vao = noise = depth = depthFbo = width = height = depthFormat = terrain = 0; failed = reload = false;
    }

    /**
     * Maps a bare shader name into the sbw_helldiver namespace under shaders/volume/, so field.fsh
     * resolves to shaders/volume/field.fsh.
     */
    static String source(String name) throws IOException {
        return sourcePath("shaders/volume/" + name);
    }

    /**
     * Reads the whole resource as UTF-8 text and closes the stream even on failure; an IOException
     * from a missing resource propagates to the caller.
     */
    static String sourcePath(String path) throws IOException {
        try (InputStream stream = Minecraft.getInstance().getResourceManager()
                .open(ResourceLocation.fromNamespaceAndPath("sbw_helldiver", path))) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Compiles one shader stage. On a compile error it deletes the shader and throws with the
     * driver's info log, so the caller only ever owns handles that compiled.
     */
    static int shader(int type, String source) {
        int shader = GL33C.glCreateShader(type); GL33C.glShaderSource(shader, source); GL33C.glCompileShader(shader);
        if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == GL33C.GL_FALSE) {
            String error = GL33C.glGetShaderInfoLog(shader); GL33C.glDeleteShader(shader); throw new IllegalStateException(error);
        }
        return shader;
    }

    /**
     * Compiles and links a program from two stage sources, for initialize below and the draw
     * helpers beside this class: the stages are always deleted, and a failed link deletes the
     * program and throws.
     */
    static int program(String vertexSource, String fragmentSource) {
        int vertex = shader(GL33C.GL_VERTEX_SHADER, vertexSource), fragment = 0, candidate = 0;
        try {
            fragment = shader(GL33C.GL_FRAGMENT_SHADER, fragmentSource);
            candidate = GL33C.glCreateProgram(); GL33C.glAttachShader(candidate, vertex); GL33C.glAttachShader(candidate, fragment); GL33C.glLinkProgram(candidate);
            if (GL33C.glGetProgrami(candidate, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) throw new IllegalStateException(GL33C.glGetProgramInfoLog(candidate));
            int linked = candidate; candidate = 0; return linked;
        } finally {
            GL33C.glDeleteShader(vertex); if (fragment != 0) GL33C.glDeleteShader(fragment); if (candidate != 0) GL33C.glDeleteProgram(candidate);
        }
    }

    /** Projection times the view rotation, from the camera rotation the passes are given. */
    static Matrix4f viewProjection(Matrix4f projection, Matrix3f inverseView) {
        return new Matrix4f(projection).mul(new Matrix4f().set3x3(new Matrix3f(inverseView).invert()));
    }

    /**
     * One streamed draw of a helper's triangles: uploads the vertices to vbo, sets the
     * ViewProjection, SceneDepth (unit 0) and Viewport uniforms the helpers' shaders share, and
     * draws with vao.
     */
    static void drawTriangles(int program, int vao, int vbo, float[] data, int vertices, Matrix4f viewProjection, int width, int height) {
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, data, GL33C.GL_STREAM_DRAW);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ViewProjection"), false, viewProjection.get(stack.mallocFloat(16)));
        }
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "SceneDepth"), 0);
        GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "Viewport"), width, height);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, vertices);
    }

    /**
     * Runs its body once: after a successful link program is non-zero and later calls return at
     * once. program is only assigned after the link succeeds. program(...) deletes both shader
     * objects, which the linked program no longer needs, and deletes the candidate program if
     * linking failed. A throw therefore leaves program at 0, and the next attempt starts over.
     */
    private static void initialize() throws IOException {
        if (program != 0) return;
        program = program(source("field.vsh"), source("field.fsh"));
        // Names are generated here, but the depth texture gets no storage until render sees a size
        // or format mismatch, and the framebuffer is set up then too.
        vao = GL33C.glGenVertexArrays(); noise = GL33C.glGenTextures(); depth = GL33C.glGenTextures(); depthFbo = GL33C.glGenFramebuffers(); terrain = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, terrain); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        // Storage only, with no initial data; each field overwrites it with glTexSubImage2D, and
        // nearest filtering keeps individual floor samples from blending.
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE); GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_R32F, FieldTerrainMask.SIZE, FieldTerrainMask.SIZE, 0, GL33C.GL_RED, GL33C.GL_FLOAT, (ByteBuffer) null);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_3D, noise);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_3D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR); GL33C.glTexParameteri(GL33C.GL_TEXTURE_3D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        // Repeat wrapping on all three axes makes the noise tile, which is what lets
        // SmokeNoiseOrigin be reduced modulo 64 without a visible seam.
        for (int axis : new int[]{GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_TEXTURE_WRAP_R}) GL33C.glTexParameteri(GL33C.GL_TEXTURE_3D, axis, GL33C.GL_REPEAT);
        // Fixed seed so the density noise looks the same every session
        ByteBuffer data = BufferUtils.createByteBuffer(64 * 64 * 64); Random random = new Random(91544397172551L);
        while (data.hasRemaining()) data.put((byte) random.nextInt(256)); data.flip();
        // One byte per texel, 64 * 64 * 64 = 262144 bytes as red R8; the flip above resets the
        // position to 0 so the whole buffer is uploaded.
        GL33C.glTexImage3D(GL33C.GL_TEXTURE_3D, 0, GL33C.GL_R8, 64, 64, 64, 0, GL33C.GL_RED, GL33C.GL_UNSIGNED_BYTE, data);
    }

    /**
     * Extra height only for gas fields, clamped to 0..2: field height 9 gives 1, height 7 gives 2
     * after the clamp, and height 12 gives 0.
     */
    private static float canopyLift(MortarFieldEntity field) {
        return field.getKind() == MortarFieldEntity.Kind.GAS ? (float) Math.max(0, Math.min(2, 10 - field.getFieldHeight())) : 0;
    }

    /**
     * Used for the culling box, the scissor box and the Height uniform, so all three agree; a gas
     * field of height 9 reaches 10.
     */
    public static float visualHeight(MortarFieldEntity field) {
        return field.getFieldHeight() + canopyLift(field);
    }

    /**
     * Projects the eight corners of the field's box into normalised device coordinates and sets
     * the scissor to their pixel bounds in a w by h target. The box spans plus or minus radius in
     * x and z, from down below the entity to visualHeight above it, and is built relative to the
     * camera. The transposed camera rotation is its inverse, taking camera-relative world vectors
     * into view space.
     */
    private static void fieldScissor(MortarFieldEntity field, Vec3 camera, Matrix4f projection, int w, int h, float down) {
        Matrix4f view = new Matrix4f(new Matrix3f().rotation(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()).transpose());
        // Min starts at 1 and max at -1, so the first projected corner sets both bounds.
        Matrix4f clip = new Matrix4f(projection).mul(view); float minX = 1, minY = 1, maxX = -1, maxY = -1;
        for (int dx : new int[]{-1, 1}) for (int dz : new int[]{-1, 1}) for (int dy : new int[]{0, 1}) {
            Vector4f v = new Vector4f((float) (field.getX() + dx * field.getRadius() - camera.x), (float) (field.getY() + (dy == 0 ? -down : visualHeight(field)) - camera.y), (float) (field.getZ() + dz * field.getRadius() - camera.z), 1);
            // A corner behind the camera makes the projected bounds meaningless, so use the whole target
            clip.transform(v); if (v.w <= .01f) { GL33C.glScissor(0, 0, w, h); return; }
            float x = v.x / v.w, y = v.y / v.w; minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        // Converts each bound to pixels with a 2-pixel margin, clamped to the target. For example,
        // minX of -0.5 with w 960 gives floor(0.25 * 960) - 2 = 238. A box fully off one side
        // yields width or height 0, so nothing is drawn.
        int x = Math.max(0, (int) Math.floor((minX + 1) * .5 * w) - 2), y = Math.max(0, (int) Math.floor((minY + 1) * .5 * h) - 2);
        int right = Math.min(w, (int) Math.ceil((maxX + 1) * .5 * w) + 2), top = Math.min(h, (int) Math.ceil((maxY + 1) * .5 * h) + 2);
        GL33C.glScissor(x, y, Math.max(0, right - x), Math.max(0, top - y));
    }

    /**
     * Looks up each name once per program; computeIfAbsent also caches -1 for names the program
     * lacks, and GL ignores uniform calls at location -1.
     */
    private static int uniform(String name) {
        return uniforms.computeIfAbsent(name, n -> GL33C.glGetUniformLocation(program, n));
    }

    /**
     * Returns null when no GLFW context is current on this thread, or when LWJGL has no
     * capabilities for the thread, which it reports by throwing IllegalStateException.
     */
    private static GLCapabilities currentCapabilities() {
        if (GLFW.glfwGetCurrentContext() == 0L) {
            return null;
        }
        try {
            return GL.getCapabilities();
        } catch (IllegalStateException noCapabilities) {
            return null;
        }
    }

    /**
     * Mine glow is reset at AFTER_SKY, earlier in the frame. Every other step runs only at
     * AFTER_LEVEL outside a shader-pack shadow pass, so the effects are drawn once per frame over
     * the finished level.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY && !ShaderPackCompat.INSTANCE.shadowPass()) {
            MineGlowGeometry.beginFrame();
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || ShaderPackCompat.INSTANCE.shadowPass()) {
            return;
        }
        // Counted before the level check, so events can exceed frames even when no GL work is
        // done.
        events++;
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
        Vec3 camera = event.getCamera().getPosition();
        ArrayList<MortarFieldEntity> fields = new ArrayList<>();
        // A field is kept if it is alive, within 128 blocks (squared distance below 16384), and
        // its box intersects the view frustum. The box reaches from the terrain mask's maximum
        // depth below the entity up to its visual height.
        for (Entity entity : mc.level.entitiesForRendering()) if (entity instanceof MortarFieldEntity f && f.isAlive() && f.distanceToSqr(camera) < 128.0 * 128.0
                && event.getFrustum().isVisible(new AABB(f.getX() - f.getRadius(), f.getY() - FieldTerrainMask.maximumDepth(f), f.getZ() - f.getRadius(),
                        f.getX() + f.getRadius(), f.getY() + visualHeight(f), f.getZ() + f.getRadius())))
            fields.add(f);
        visible = fields.size();
        ArrayList<Entity> energy = new ArrayList<>();
        // Energy effects use a 192-block range that includes the boundary. Shield generators
        // always qualify; tesla sentries qualify only while a shader pack is active.
        for (Entity candidate : mc.level.entitiesForRendering())
            if (candidate.isAlive() && !(candidate.distanceToSqr(camera) > 192.0 * 192.0)) {
                if (candidate instanceof ShieldGeneratorEntity) energy.add(candidate);
                else if (ShaderPackCompat.INSTANCE.active()
                        && candidate instanceof SentryHellpodEntity sentry && sentry.getProfile().isTesla())
                    energy.add(candidate);
            }
        float[] fuelFlames = FlameJetVisual.INSTANCE.volumeInstances(
                event.getPartialTick().getGameTimeDeltaPartialTick(false), camera,
                event.getFrustum());
        float[] impacts = OrbitalLaserImpact.INSTANCE.volumeInstances(
                event.getPartialTick().getGameTimeDeltaPartialTick(false), camera,
                event.getFrustum());
        // Jet and impact instances are merged into one flat array. With no impacts the jet array
        // is reused uncopied; otherwise 24 jet floats plus 12 impact floats become 36, with the
        // impacts at indices 24 to 35.
        final float[] flames = impacts.length == 0 ? fuelFlames : Arrays.copyOf(fuelFlames,
                fuelFlames.length + impacts.length);
        if (impacts.length > 0) {
            System.arraycopy(impacts, 0, flames, fuelFlames.length, impacts.length);
        }
        List<OrbitalBeamGeometry.Beam> orbitalBeams = OrbitalBeamGeometry.collect(
                event.getPartialTick().getGameTimeDeltaPartialTick(false), camera);
        float[] lasers = LaserPostVisual.INSTANCE.collect(
                event.getPartialTick().getGameTimeDeltaPartialTick(false), camera,
                event.getFrustum());
        // Checked before any GL query, so frames with nothing to draw, or with a failure and no
        // reload pending, touch no GL state.
        if ((fields.isEmpty() && flames.length == 0 && lasers.length == 0
                && orbitalBeams.isEmpty() && energy.isEmpty() && MineGlowGeometry.vertexCount() == 0) || (failed && !reload)) return;
        GLCapabilities capabilities = currentCapabilities();
        // Requires a GL 3.2 context. Sampler objects come from 3.3 or the ARB extension; without
        // them sampler bindings are neither saved nor changed.
        if (capabilities == null || !capabilities.OpenGL32) return;
        boolean samplerObjects = capabilities.OpenGL33 || capabilities.GL_ARB_sampler_objects;
        // Farthest first, so that with the over-style blend set below, nearer fields are
        // composited over farther ones.
        fields.sort(Comparator.comparingDouble((MortarFieldEntity f) -> f.distanceToSqr(camera)).reversed());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Save all GL state touched below so it can be restored for vanilla rendering
            int oldProgram = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM), oldVao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING), oldBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
            int oldDraw = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING), oldRead = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
            int oldActive = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
            // Saved because a bound sampler object overrides a texture's own filter and wrap
            // parameters; units 0 to 2 are unbound below so the parameters set here take effect.
            int oldSampler0 = samplerObjects ? GL33C.glGetIntegeri(GL33C.GL_SAMPLER_BINDING, 0) : 0;
            int oldSampler1 = samplerObjects ? GL33C.glGetIntegeri(GL33C.GL_SAMPLER_BINDING, 1) : 0;
            int oldSampler2 = samplerObjects ? GL33C.glGetIntegeri(GL33C.GL_SAMPLER_BINDING, 2) : 0;
            // Per-unit texture bindings can only be read by switching the active unit; the
            // original active unit was saved first and is restored last.
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            int oldTexture2D = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
            int oldTexture3D = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_3D);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
            int oldUnit1Texture3D = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_3D);
            int oldUnit1Texture2D = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE2);
            int oldUnit2Texture2D = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
            int oldUnit2Texture3D = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_3D);
            boolean depthTest = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST), blend = GL33C.glIsEnabled(GL33C.GL_BLEND), cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE), scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST), writeDepth = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
            int blendSrcRgb = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB), blendDstRgb = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB),
                    blendSrcAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA), blendDstAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA),
                    blendEquationRgb = GL33C.glGetInteger(GL33C.GL_BLEND_EQUATION_RGB), blendEquationAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_EQUATION_ALPHA);
            IntBuffer viewport = stack.mallocInt(4); GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
            IntBuffer scissorBox = stack.mallocInt(4); GL33C.glGetIntegerv(GL33C.GL_SCISSOR_BOX, scissorBox);
            ByteBuffer mask = stack.malloc(4); GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, mask);
            // Any of four system properties enables strict error checking; the glGetError call
            // below discards a pending error so the check at the end reports only errors raised
            // during this pass.
            boolean strictErrorCheck = Boolean.getBoolean("sbw_helldiver.energyShaderSmokeTest")
                    || Boolean.getBoolean("sbw_helldiver.shaderFieldSmokeTest")
                    || Boolean.getBoolean("sbw_helldiver.flameVolumeSmokeTest")
                    || Boolean.getBoolean("sbw_helldiver.laserShaderSmokeTest");
            try {
                if (strictErrorCheck) {
                    GL33C.glGetError();
                }
                // Releasing before initialize lets a reload rebuild everything in the same pass,
                // and release also clears failed.
                if (reload) release();
                if (samplerObjects) {
                    GL33C.glBindSampler(0, 0);
                    GL33C.glBindSampler(1, 0);
                    GL33C.glBindSampler(2, 0);
                }
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                initialize(); RenderTarget target = mc.getMainRenderTarget(); int w = target.width, h = target.height;
                // Reads the main depth texture's internal format, then binds the copy on unit 0 so
                // the reallocation below targets it.
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, target.getDepthTextureId()); int format = GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_TEXTURE_INTERNAL_FORMAT); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, depth);
                // Recreate the depth copy whenever the main target's size or depth format changes
                if (width != w || height != h || depthFormat != format) {
                    // Stencil formats need the packed layout and type. GL_DEPTH32F_STENCIL8 uses
                    // DEPTH_STENCIL with FLOAT_32_UNSIGNED_INT_24_8_REV, GL_DEPTH24_STENCIL8 uses
                    // UNSIGNED_INT_24_8, and any other format uses DEPTH_COMPONENT with FLOAT.
                    width = w; height = h; depthFormat = format; boolean stencil = format == GL33C.GL_DEPTH24_STENCIL8 || format == GL33C.GL_DEPTH32F_STENCIL8;
                    int layout = stencil ? GL33C.GL_DEPTH_STENCIL : GL33C.GL_DEPTH_COMPONENT;
                    int type = format == GL33C.GL_DEPTH32F_STENCIL8 ? GL33C.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : (stencil ? GL33C.GL_UNSIGNED_INT_24_8 : GL33C.GL_FLOAT);
                    GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, format, w, h, 0, layout, type, (ByteBuffer) null);
                    GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
                    GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
                    // Compare mode off so shaders read raw depth values rather than comparison
                    // results.
                    GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_MODE, GL33C.GL_NONE); GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, depthFbo);
                    // Clearing the combined attachment first means switching from a stencil format
                    // to a plain depth format leaves no old stencil attachment behind.
                    GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_STENCIL_ATTACHMENT, GL33C.GL_TEXTURE_2D, 0, 0);
                    GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, stencil ? GL33C.GL_DEPTH_STENCIL_ATTACHMENT : GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, depth, 0);
                    // With no color attachment, draw and read buffers are set to NONE so the
                    // framebuffer can be complete with depth alone.
                    GL33C.glDrawBuffer(GL33C.GL_NONE); GL33C.glReadBuffer(GL33C.GL_NONE); if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Incomplete volume depth target");
                }
                // Copy the scene depth so the shaders can sample it while drawing into the main target
                GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, target.frameBufferId); GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, depthFbo);
                // A depth blit must use NEAREST and matching formats, which is why the copy is
                // allocated with the main target's own internal format.
                GL33C.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL33C.GL_DEPTH_BUFFER_BIT, GL33C.GL_NEAREST);
                // Depth test and depth writes are off, so the main depth buffer is left unchanged
                // and the effects compare against the copy instead.
                GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target.frameBufferId); GL33C.glViewport(0, 0, w, h); GL33C.glDisable(GL33C.GL_DEPTH_TEST); GL33C.glDepthMask(false);
                GL33C.glDisable(GL33C.GL_CULL_FACE); GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
                GL33C.glColorMask(true, true, true, true);
                GL33C.glEnable(GL33C.GL_BLEND);
                GL33C.glBlendEquationSeparate(GL33C.GL_FUNC_ADD, GL33C.GL_FUNC_ADD);
                // Premultiplied over blending: source colour is added as is and the destination is
                // scaled by one minus source alpha.
                GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA,
                        GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
                FieldArcGeometry.draw(fields, event.getPartialTick().getGameTimeDeltaPartialTick(false), camera,
                        event.getProjectionMatrix(), new Matrix3f().rotation(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()),
                        w, h);
                // Fog is rendered at half resolution
                int fogW = Math.max(1, (w + 1) / 2), fogH = Math.max(1, (h + 1) / 2);
                // begin is called only when there are fields, matching the composite call after
                // the loop.
                if (!fields.isEmpty()) FieldFogLayer.begin(fogW, fogH);
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, depth);
                GL33C.glUseProgram(program);
                // Sampler uniforms name texture units: scene depth on 0, noise on 1, terrain floor
                // on 2, matching the bindings made here and inside the loop.
                GL33C.glBindVertexArray(vao); GL33C.glUniform1i(uniform("SceneDepth"), 0); GL33C.glUniform1i(uniform("DensityNoise"), 1); GL33C.glUniform1i(uniform("TerrainFloor"), 2); GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_3D, noise); FloatBuffer matrix = stack.mallocFloat(16);
                new Matrix4f(event.getProjectionMatrix()).invert().get(matrix); GL33C.glUniformMatrix4fv(uniform("InverseProjection"), false, matrix);
                FloatBuffer rotation = stack.mallocFloat(9); new Matrix3f().rotation(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()).get(rotation);
                // The camera rotation is passed untransposed as InverseViewRotation, the inverse
                // of the transposed matrix fieldScissor uses. Viewport is the half-resolution fog
                // size.
                GL33C.glUniformMatrix3fv(uniform("InverseViewRotation"), false, rotation); GL33C.glUniform2f(uniform("Viewport"), fogW, fogH);
                GL33C.glEnable(GL33C.GL_SCISSOR_TEST);
                // Each field gets a scissor in fog pixels, its own floor upload and uniforms, then
                // one three-vertex draw with the attribute-free VAO.
                for (MortarFieldEntity field : fields) {
                    FieldTerrainMask.Data floor = FieldTerrainMask.get(field);
                    // Passing the fog size keeps the scissor in the same half-resolution pixels as
                    // the Viewport uniform.
                    fieldScissor(field, camera, event.getProjectionMatrix(), fogW, fogH, floor.depth());
                    GL33C.glActiveTexture(GL33C.GL_TEXTURE2);
                    GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, terrain);
                    GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, floor.width(), floor.height(),
                            GL33C.GL_RED, GL33C.GL_FLOAT, floor.floors());
                    // Terrain origin is given relative to the field centre, matching Eye, which is
                    // also field-relative.
                    GL33C.glUniform2f(uniform("TerrainOrigin"), (float) (floor.x() - field.getX()),
                            (float) (floor.z() - field.getZ()));
                    GL33C.glUniform2f(uniform("TerrainSize"), FieldTerrainMask.SIZE, FieldTerrainMask.SIZE);
                    GL33C.glUniform1f(uniform("DownwardDepth"), floor.depth());
                    Vec3 eye = camera.subtract(field.position()); boolean gas = field.getKind() == MortarFieldEntity.Kind.GAS, smoke = field.getKind() == MortarFieldEntity.Kind.SMOKE;
                    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
                    // Takes the smaller of fade-in and fade-out, clamped to 0..1. Fade-in lasts 7
                    // ticks for gas and 6 otherwise; fade-out covers the last 20 or 12 ticks. A
                    // gas field at tick 3 with partial .5 and 100 ticks left gets min(3.5 / 7, 5)
                    // = .5.
                    float fade = (float) Math.max(0, Math.min(1, Math.min((field.tickCount + partial) / (gas ? 7 : 6), field.getRemainingTicks().intValue() / (gas ? 20.0 : 12.0))));
                    GL33C.glUniform3f(uniform("Eye"), (float) eye.x, (float) eye.y, (float) eye.z); GL33C.glUniform1f(uniform("Radius"), (float) field.getRadius());
                    GL33C.glUniform1f(uniform("Time"), (field.tickCount + partial) / 20.0f);
                    // Java's % keeps the sign, so the seed lies in (-91, 91); x 100 and z 200 give
                    // 73.1 + 34.6 = 107.7, which becomes 16.7.
                    GL33C.glUniform1f(uniform("Seed"), (float) ((field.getX() * .731 + field.getZ() * .173) % 91.0));
                    GL33C.glUniform1f(uniform("Height"), visualHeight(field)); GL33C.glUniform1f(uniform("CanopyLift"), canopyLift(field)); GL33C.glUniform1i(uniform("Smoke"), 1);
                    GL33C.glUniform3f(uniform("SmokeNoiseOrigin"),
                            (float) ((field.getX() * .22) % 64), (float) ((field.getY() * .30 - ((double) mc.level.getGameTime() + partial) * .055 / 20.0) % 64), (float) ((field.getZ() * .22) % 64));
                    // Extinction per kind is .95 for smoke, .20 for gas and .028 otherwise, scaled
                    // by fade so fields thin out as they appear and expire.
                    GL33C.glUniform1f(uniform("Extinction"), (smoke ? .95f : gas ? .20f : .028f) * fade);
                    GL33C.glUniform3f(uniform("FogColor"), smoke ? .82f : gas ? .48f : .38f, smoke ? .84f : gas ? .55f : .60f, smoke ? .86f : gas ? .15f : .84f); GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
                }
                GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
                // Composited into the main target using the depth copy, after the scissor test is
                // turned off.
                if (!fields.isEmpty()) FieldFogLayer.composite(target.frameBufferId, depth, w, h, event.getProjectionMatrix());
                if (flames.length > 0) {
                    FlameSurfaceLighting.draw(flames, camera, event.getProjectionMatrix(),
                            new Matrix3f().rotation(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()), w, h);
                    // The volume pass gets game time in seconds, with the partial tick included,
                    // and is wrapped by FlameGlow.render.
                    FlameGlow.render(w, h, () -> FlameVolumeGeometry.draw(
                            flames, event.getProjectionMatrix(),
                            new Matrix3f().rotation(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()),
                            camera, w, h,
                            (mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 20.0f));
                }
                if (!orbitalBeams.isEmpty()) {
                    FlameGlow.renderAdditive(w, h, .18f, () -> OrbitalBeamGeometry.draw(orbitalBeams,
                            event.getProjectionMatrix(),
                            new Matrix3f().rotation(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()),
                            w, h));
                }
                // The depth copy is bound again to unit 0 before each later pass, so each starts
                // with it there regardless of what the previous helper bound.
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, depth);
                if (lasers.length > 0) {
                    FlameGlow.render(w, h, .18f, () -> LaserEffectGeometry.draw(
                            lasers, event.getProjectionMatrix(), new Matrix3f().rotation(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()), w, h));
                }
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, depth);
                EnergyEffectGeometry.draw(energy, event.getPartialTick().getGameTimeDeltaPartialTick(false), camera, event.getProjectionMatrix(), new Matrix3f().rotation(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()), w, h);
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, depth);
                // Mine glow takes the combined projection and model-view matrix rather than a
                // camera rotation like the other passes.
                if (MineGlowGeometry.vertexCount() > 0) FlameGlow.render(w, h, .28f,
                        () -> MineGlowGeometry.draw(new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix()), w, h));
                if (strictErrorCheck) {
                    // An error here becomes an exception, which the catch turns into the failed
                    // state.
                    int error = GL33C.glGetError();
                    if (error != GL33C.GL_NO_ERROR) throw new IllegalStateException("Volume GL error " + error);
                }
                // Reached only when every pass finished without an exception.
                frames++;
            } catch (Exception exception) {
                // Any exception marks the renderer failed, so later frames skip drawing until
                // requestReload; the finally still restores the saved state.
                failed = true; LogUtils.getLogger().error("Unable to render area volume", exception);
            } finally {
                // Restores in reverse roles: programs and bindings first, then per-unit textures,
                // with the original active unit restored last.
                GL33C.glUseProgram(oldProgram); GL33C.glBindVertexArray(oldVao); GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, oldBuffer);
                GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, oldDraw); GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, oldRead); GL33C.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, oldTexture2D); GL33C.glBindTexture(GL33C.GL_TEXTURE_3D, oldTexture3D);
                GL33C.glActiveTexture(GL33C.GL_TEXTURE1); GL33C.glBindTexture(GL33C.GL_TEXTURE_3D, oldUnit1Texture3D); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, oldUnit1Texture2D);
                GL33C.glActiveTexture(GL33C.GL_TEXTURE2); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, oldUnit2Texture2D);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_3D, oldUnit2Texture3D); GL33C.glActiveTexture(oldActive);
                if (samplerObjects) {
                    GL33C.glBindSampler(0, oldSampler0);
                    GL33C.glBindSampler(1, oldSampler1);
                    GL33C.glBindSampler(2, oldSampler2);
                }
                // The scissor box is restored separately from the enabled flag, since the loop
                // changed both.
                GL33C.glScissor(scissorBox.get(0), scissorBox.get(1), scissorBox.get(2), scissorBox.get(3));
                set(GL33C.GL_DEPTH_TEST, depthTest); set(GL33C.GL_BLEND, blend); set(GL33C.GL_CULL_FACE, cull); set(GL33C.GL_SCISSOR_TEST, scissor);
                GL33C.glDepthMask(writeDepth); GL33C.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
                GL33C.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
                GL33C.glColorMask(mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
            }
        }
    }

    /**
     * Turns a saved boolean back into glEnable or glDisable for the given capability.
     */
    private static void set(int state, boolean enabled) {
        if (enabled) GL33C.glEnable(state); else GL33C.glDisable(state);
    }
}
