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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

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

    /** One client tick: Pre event, client entities and particles (unless paused), Post event. */
    public void tickStandIn() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (!pause) {
            if (level != null) level.tickEntitiesStandIn();
            particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
