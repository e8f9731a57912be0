// Stand-in for net.neoforged.neoforge.client.event.InputEvent (NeoForge), not shipped: input events; only the attack/use/pick key trigger is needed.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button; this.keyMapping = keyMapping; this.hand = hand;
        }

        public int getButton() { return button; }
        public KeyMapping getKeyMapping() { return keyMapping; }
        public InteractionHand getHand() { return hand; }
        public boolean isAttack() { return keyMapping == Minecraft.getInstance().options.keyAttack; }
        public boolean isUseItem() { return keyMapping == Minecraft.getInstance().options.keyUse; }
        public void setSwingHand(boolean value) { handSwing = value; }
        public boolean shouldSwingHand() { return handSwing; }
    }
}
