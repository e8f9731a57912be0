// Stand-in for net.minecraft.core.Registry (Minecraft), not shipped: an id -> value map with its registry key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        // A duplicate id silently replaces the earlier value here, whereas Minecraft's registry
        // throws on a duplicate key.
        registry.byId.put(id, value);
        return value;
    }

    public T get(ResourceLocation id) { return byId.get(id); }

    public ResourceLocation getKey(T value) {
        for (Map.Entry<ResourceLocation, T> e : byId.entrySet()) if (e.getValue() == value) return e.getKey();
        return null;
    }

    public Holder<T> getHolderOrThrow(ResourceKey<T> id) {
        T value = byId.get(id.location());
        if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + id);
        return Holder.direct(value);
    }
}
