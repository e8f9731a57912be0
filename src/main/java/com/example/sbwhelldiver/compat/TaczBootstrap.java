/*
 * Registers the gun event handlers on the NeoForge event bus only when the tacz mod is loaded.
 */
package com.example.sbwhelldiver.compat;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

public final class TaczBootstrap {
    private TaczBootstrap() {}

    public static void register() {
        if (ModList.get().isLoaded("tacz")) {
            NeoForge.EVENT_BUS.register(TaczGunEvents.class);
        }
    }
}
