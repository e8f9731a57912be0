// Stand-in for TACZ CameraSetupEvent (TACZ), not shipped: the gun mod's camera and FOV handlers on the client bus; the camera recoil of the last shot lifts the view and fades by half a frame; there is no scope, gun model or camera animation to apply here.
package com.tacz.guns.client.event;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

public final class CameraSetupEvent {
    private static float recoil;

    private CameraSetupEvent() {}

    /** A shot's kick in degrees, applied to the camera over the next frames. */
    public static void kick(float degrees) { recoil += degrees; }

    @SubscribeEvent public static void applyScopeMagnification(ViewportEvent.ComputeFov event) {}
    @SubscribeEvent public static void applyGunModelFovModifying(ViewportEvent.ComputeFov event) {}
    @SubscribeEvent public static void onComputeMovementFov(ViewportEvent.ComputeFov event) {}
    @SubscribeEvent public static void applyLevelCameraAnimation(ViewportEvent.ComputeCameraAngles event) {}
    @SubscribeEvent public static void applyItemInHandCameraAnimation(ViewportEvent.ComputeCameraAngles event) {}

    @SubscribeEvent
    public static void applyCameraRecoil(ViewportEvent.ComputeCameraAngles event) {
        event.setPitch(event.getPitch() - recoil);
        recoil *= 0.5F;
    }
}
