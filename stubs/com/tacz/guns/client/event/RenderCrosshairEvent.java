// Stand-in for TACZ RenderCrosshairEvent (TACZ), not shipped: the gun mod draws its own crosshair in place of the vanilla one; with no renderer here, drawing it counts the frame.
package com.tacz.guns.client.event;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class RenderCrosshairEvent {
    /** The frames in which the gun crosshair was drawn. */
    public static int drawnStandIn;

    private RenderCrosshairEvent() {}

    @SubscribeEvent
    public static void onRenderCrosshair(RenderGuiLayerEvent.Pre event) {
        if (!event.getName().equals(VanillaGuiLayers.CROSSHAIR)) return;
        event.setCanceled(true);
        drawnStandIn++;
    }
}
