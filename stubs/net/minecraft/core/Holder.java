// Stand-in for net.minecraft.core.Holder (Minecraft), not shipped: a reference to a registry value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return () -> value; }
}
