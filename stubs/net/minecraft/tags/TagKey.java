// Stand-in for net.minecraft.tags.TagKey (Minecraft), not shipped: a named tag of a registry; the stand-in keeps each tag's members here instead of loading them from data packs.
package net.minecraft.tags;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { return new TagKey<>(registry, location); }

    /** Puts a value in this tag, as a data pack's tag file would. */
    public TagKey<T> bindStandIn(T value) {
        MEMBERS.computeIfAbsent(this, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(value);
        return this;
    }

    public boolean containsStandIn(T value) {
        Set<Object> members = MEMBERS.get(this);
        return members != null && members.contains(value);
    }
}
