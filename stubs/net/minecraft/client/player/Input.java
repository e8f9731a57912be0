// Stand-in for net.minecraft.client.player.Input (Minecraft), not shipped: the movement input of the local player.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean jumping;
    public boolean shiftKeyDown;
}
