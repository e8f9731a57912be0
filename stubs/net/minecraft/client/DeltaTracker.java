// Stand-in for net.minecraft.client.DeltaTracker (Minecraft), not shipped: the partial tick of a frame.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
