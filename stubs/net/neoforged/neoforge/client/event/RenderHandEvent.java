// Stand-in for net.neoforged.neoforge.client.event.RenderHandEvent (NeoForge), not shipped: posted before a first-person hand is drawn; cancel to hide it.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
    private final InteractionHand hand;
    private final float partialTick;

    public RenderHandEvent(InteractionHand hand, float partialTick) { this.hand = hand; this.partialTick = partialTick; }

    public InteractionHand getHand() { return hand; }
    public float getPartialTick() { return partialTick; }
}
