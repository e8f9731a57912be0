/*
 * Cancels TACZ's crosshair rendering handler at its head whenever the local player rides an HMG
 * emplacement or player hellpod, using the same vehicle test as the camera mixin.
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

@Pseudo
@Mixin(targets = "com.tacz.guns.client.event.RenderCrosshairEvent", remap = false)
public abstract class TaczCrosshairMixin {
    @Inject(method = "onRenderCrosshair", at = @At("HEAD"), cancellable = true)
    private static void helldivers$crosshair(CallbackInfo ci) {
        // A null player, as when no world is loaded, lets TACZ draw its crosshair as usual.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && (player.getVehicle() instanceof HmgEmplacementEntity
                || player.getVehicle() instanceof PlayerHellpodEntity)) ci.cancel();
    }
}
