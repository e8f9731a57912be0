// Stand-in for net.minecraft.client.Camera (Minecraft), not shipped: position and yaw/pitch rotation of the view.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() { return position; }
    public Quaternionf rotation() { return rotation; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    protected void setPosition(Vec3 position) { this.position = position; }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        // Turns the -Z forward axis to the look direction: yaw 0 looks to +Z, positive pitch looks down.
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0F);
    }

    // Host hook: places the camera for a frame.
    public void setupStandIn(Vec3 position, float yRot, float xRot) {
        setPosition(position);
        setRotation(yRot, xRot);
    }
}
