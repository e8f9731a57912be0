/*
 * One handler is injected at the head of six static TACZ camera-setup methods, and it cancels each
 * of them whenever the local player's vehicle is an HMG emplacement or player hellpod, so TACZ's
 * changes are not applied.
 */
package com.example.sbwhelldiver.mixin.tacz;

import com.example.sbwhelldiver.entity.HmgEmplacementEntity;
import com.example.sbwhelldiver.entity.PlayerHellpodEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips TACZ camera and FOV adjustments while riding an HMG emplacement or a player hellpod. */
@Pseudo
@Mixin(targets = "com.tacz.guns.client.event.CameraSetupEvent", remap = false)
public abstract class TaczCameraMixin {
    /**
     * The handler takes only CallbackInfo, so the same method fits every listed target regardless
     * of its parameters.
     */
    @Inject(method = {"applyScopeMagnification", "applyGunModelFovModifying", "applyLevelCameraAnimation",
            "applyItemInHandCameraAnimation",
            "applyCameraRecoil", "onComputeMovementFov"}, at = @At("HEAD"), cancellable = true)
    private static void helldivers$camera(CallbackInfo ci) {
        // The player is null before a world is joined, and the TACZ handlers then run unchanged.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && (player.getVehicle() instanceof HmgEmplacementEntity
                || player.getVehicle() instanceof PlayerHellpodEntity)) ci.cancel();
    }
}
