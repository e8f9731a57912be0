// Stand-in for TACZ InputExtraCheck (TACZ), not shipped: whether gun key input counts as in-game (a player exists and no screen is open).
package com.tacz.guns.util;

import com.tacz.guns.StandInMixinHeads;
import net.minecraft.client.Minecraft;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class InputExtraCheck {
    private InputExtraCheck() {}

    public static boolean isInGame() {
        CallbackInfoReturnable<Boolean> head = StandInMixinHeads.runReturnable(InputExtraCheck.class, "isInGame");
        if (head.isCancelled()) return head.getReturnValue();
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.screen == null;
    }
}
