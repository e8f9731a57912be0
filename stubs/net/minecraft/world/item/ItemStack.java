// Stand-in for net.minecraft.world.item.ItemStack (Minecraft), not shipped: a count of one item.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public boolean isEmpty() { return item == null || count <= 0; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && tag.containsStandIn(item); }
}
