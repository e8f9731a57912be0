// Stand-in for net.minecraft.nbt.ListTag (Minecraft), not shipped: an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override public byte getId() { return 9; }
    @Override public ListTag copy() { ListTag c = new ListTag(); for (Tag t : this) c.add(t.copy()); return c; }
    public CompoundTag getCompound(int i) { return i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
}
