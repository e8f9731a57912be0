// Stand-in for TACZ InputExtraCheck (TACZ), not shipped: whether gun key input counts as in-game (a player exists and no screen is open).
package com.tacz.guns.util;

import net.minecraft.client.Minecraft;

public final class InputExtraCheck {
    private InputExtraCheck() {}

    public static boolean isInGame() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.screen == null;
    }
}
