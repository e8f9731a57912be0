// Stand-in for net.minecraft.network.syncher.EntityDataSerializer (Minecraft), not shipped: how a synched value is copied.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    T copy(T value);
}
