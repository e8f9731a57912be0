// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (Minecraft), not shipped: the synched value kinds the mod uses.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = v -> v;
    public static final EntityDataSerializer<Integer> INT = v -> v;
    public static final EntityDataSerializer<Long> LONG = v -> v;
    public static final EntityDataSerializer<Float> FLOAT = v -> v;
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = CompoundTag::copy;

    private EntityDataSerializers() {}
}
