// Stand-in for net.neoforged.neoforge.client.event.RenderLevelStageEvent (NeoForge), not shipped: posted at each stage of drawing the level with the frame's matrices, camera and frustum.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    /**
     * Only two stages exist here, while NeoForge defines many more, such as stages after entities,
     * particles and weather.
     */
    public static final class Stage {
        public static final Stage AFTER_SKY = new Stage("after_sky");
        public static final Stage AFTER_LEVEL = new Stage("after_level");

        private final String name;

        private Stage(String name) { this.name = name; }

        @Override public String toString() { return name; }
    }

    private final Stage stage;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final int renderTick;
    private final DeltaTracker partialTick;
    private final Camera camera;
    private final Frustum frustum;

    /**
     * Takes no LevelRenderer or PoseStack, which NeoForge's event also carries and hands out.
     */
    public RenderLevelStageEvent(Stage stage, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, int renderTick,
                                 DeltaTracker partialTick, Camera camera, Frustum frustum) {
        this.stage = stage; this.modelViewMatrix = modelViewMatrix; this.projectionMatrix = projectionMatrix;
        this.renderTick = renderTick; this.partialTick = partialTick; this.camera = camera; this.frustum = frustum;
    }

    public Stage getStage() { return stage; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public int getRenderTick() { return renderTick; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }
    public Frustum getFrustum() { return frustum; }
}
