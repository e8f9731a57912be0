// Stand-in for superbwarfare ModTags (Superb Warfare), not shipped: the item tags the mod checks.
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class ModTags {
    public static final class Items {
        public static final TagKey<Item> TOOLS_CROWBAR = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "tools/crowbar"));
    }
}
