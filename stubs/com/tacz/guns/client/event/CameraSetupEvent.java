// Stand-in for TACZ CameraSetupEvent (TACZ), not shipped: the camera/FOV handlers; no TACZ gun is ever held here, so past their HEAD point they change nothing.
package com.tacz.guns.client.event;

import com.tacz.guns.StandInMixinHeads;

public final class CameraSetupEvent {
    private CameraSetupEvent() {}

    public static void applyScopeMagnification() { StandInMixinHeads.run(CameraSetupEvent.class, "applyScopeMagnification"); }
    public static void applyGunModelFovModifying() { StandInMixinHeads.run(CameraSetupEvent.class, "applyGunModelFovModifying"); }
    public static void applyLevelCameraAnimation() { StandInMixinHeads.run(CameraSetupEvent.class, "applyLevelCameraAnimation"); }
    public static void applyItemInHandCameraAnimation() { StandInMixinHeads.run(CameraSetupEvent.class, "applyItemInHandCameraAnimation"); }
    public static void applyCameraRecoil() { StandInMixinHeads.run(CameraSetupEvent.class, "applyCameraRecoil"); }
    public static void onComputeMovementFov() { StandInMixinHeads.run(CameraSetupEvent.class, "onComputeMovementFov"); }
}
