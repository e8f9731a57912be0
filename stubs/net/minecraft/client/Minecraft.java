// Stand-in for net.minecraft.client.Minecraft (Minecraft), not shipped: the client singleton the host fills, ticks and has draw its frames.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public class Minecraft {
    private static Minecraft instance;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final Window window = new Window(854, 480, 2);
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private ResourceManager resourceManager;
    private boolean pause;
    /** What the last frame showed. */
    public FrameStandIn lastFrameStandIn;

    /** One frame's view (camera angles, field of view, hand), HUD layers and text drawn, and particles drawn by kind. */
    public record FrameStandIn(float yaw, float pitch, float roll, double fov, boolean hand, List<ResourceLocation> layers,
                               List<String> text, int fills, Map<String, Integer> particles) {}

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public SoundManager getSoundManager() { return soundManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public boolean isPaused() { return pause; }

    // Host hooks: resources to read client assets from, and the pause state.
    public void setResourceManagerStandIn(ResourceManager resources) { resourceManager = resources; }
    public void setPausedStandIn(boolean paused) { pause = paused; }

    /** One client tick: Pre event, the crosshair pick, the attack and use keys, client entities and particles (unless paused), Post event. */
    public void tickStandIn() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (!pause) {
            pick();
            while (options.keyAttack.consumeClick()) press(0, options.keyAttack);
            while (options.keyUse.consumeClick()) press(1, options.keyUse);
            if (level != null) level.tickEntitiesStandIn();
            particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The entity under the crosshair: the nearest pickable one within 3 blocks of the player's eye, unless a block is nearer. */
    private void pick() {
        crosshairPickEntity = null;
        if (player == null || level == null) return;
        Vec3 eye = player.getEyePosition(1f);
        Vec3 end = eye.add(player.getViewVector(1f).scale(3.0));
        double best = eye.distanceToSqr(level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player)).getLocation());
        for (Entity e : level.getEntities(player, new AABB(eye, end).inflate(1.0))) {
            Vec3 hit = e.isPickable() && e != player.getVehicle() ? e.getBoundingBox().clip(eye, end).orElse(null) : null;
            if (hit != null && eye.distanceToSqr(hit) < best) { best = eye.distanceToSqr(hit); crosshairPickEntity = e; }
        }
    }

    /**
     * The attack (button 0) or use key: InteractionKeyMappingTriggered, then, unless cancelled, the
     * server's player hits the picked entity with a bare hand (1 damage) or interacts with it, as
     * the attack and interact packets make it.
     */
    private void press(int button, KeyMapping key) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, key, InteractionHand.MAIN_HAND)).isCanceled()) return;
        ServerPlayer sender = PacketDistributor.connectedStandIn();
        Entity target = crosshairPickEntity == null || sender == null ? null : sender.level().getEntity(crosshairPickEntity.getId());
        if (target == null) return;
        if (button == 0) target.hurt(sender.level().damageSources().playerAttack(sender), 1f);
        else target.interact(sender, InteractionHand.MAIN_HAND);
    }

    /**
     * One frame, as the game renderer draws it after the host has bound the main render target: the
     * camera at the player's eye with the angles and field of view ViewportEvent gives (the roll
     * turns the projection), the level stages with the frame's matrices and frustum and the particles
     * between them, the hand, then the HUD layers (Pre cancels one) and RenderGuiEvent. There is no
     * renderer: what the stages draw is the mod's own GL work, particles and the HUD are counted.
     */
    public void renderFrameStandIn(float partial) {
        if (player == null || level == null) return;
        Camera camera = gameRenderer.getMainCamera();
        camera.setupStandIn(player.getEyePosition(partial), player.getViewYRot(partial), player.getViewXRot(partial));
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeCameraAngles(camera, partial, camera.getYRot(), camera.getXRot(), 0F));
        camera.setupStandIn(camera.getPosition(), angles.getYaw(), angles.getPitch());
        double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, partial, 70.0, true)).getFov();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.getWidth() / window.getHeight(), 0.05F, 1024F)
                .rotateZ((float) Math.toRadians(angles.getRoll()));
        Matrix4f modelView = new Matrix4f().rotation(new Quaternionf(camera.rotation()).conjugate());
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        DeltaTracker delta = runsNormally -> partial;
        RenderSystem.setShaderGameTime(level.getGameTime(), partial);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, modelView, projection, 0, delta, camera, frustum));
        Map<String, Integer> drawn = new TreeMap<>();
        for (Particle particle : particleEngine.getParticlesStandIn()) {
            particle.render(NO_VERTICES, camera, partial);
            drawn.merge(particle.getClass().getSimpleName(), 1, Integer::sum);
        }
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, modelView, projection, 0, delta, camera, frustum));
        boolean hand = !NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, partial)).isCanceled();
        GuiGraphics graphics = new GuiGraphics();
        List<ResourceLocation> layers = new java.util.ArrayList<>();
        if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta)).isCanceled()) {
            for (ResourceLocation layer : List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR, VanillaGuiLayers.JUMP_BAR, VanillaGuiLayers.EXPERIENCE_BAR)) {
                if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer, graphics, delta)).isCanceled()) continue;
                layers.add(layer);
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(layer, graphics, delta));
            }
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
        }
        lastFrameStandIn = new FrameStandIn(angles.getYaw(), angles.getPitch(), angles.getRoll(), fov, hand, layers,
                graphics.drawnTextStandIn, graphics.fillsStandIn, drawn);
    }

    /** Takes the particles' vertices; with no renderer they go nowhere. */
    private static final VertexConsumer NO_VERTICES = new VertexConsumer() {
        @Override public VertexConsumer vertex(double x, double y, double z) { return this; }
        @Override public VertexConsumer color(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer uv(float u, float v) { return this; }
        @Override public VertexConsumer uv2(int packedLight) { return this; }
        @Override public void endVertex() {}
    };
}
