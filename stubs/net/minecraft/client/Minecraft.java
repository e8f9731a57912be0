// Stand-in for net.minecraft.client.Minecraft (Minecraft), not shipped: the client singleton the host fills and ticks.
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
}
