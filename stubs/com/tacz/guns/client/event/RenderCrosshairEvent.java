// Stand-in for TACZ RenderCrosshairEvent (TACZ), not shipped: the crosshair handler; no TACZ gun is ever held here, so past its HEAD point it draws nothing.
package com.tacz.guns.client.event;

import com.tacz.guns.StandInMixinHeads;

public final class RenderCrosshairEvent {
    private RenderCrosshairEvent() {}

    public static void onRenderCrosshair() { StandInMixinHeads.run(RenderCrosshairEvent.class, "onRenderCrosshair"); }
}
