// Stand-in for net.minecraft.nbt.Tag (Minecraft), not shipped: a piece of saved data.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_COMPOUND = 10;

    byte getId();
    Tag copy();
}
