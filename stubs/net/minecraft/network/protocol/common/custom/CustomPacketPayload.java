// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload (Minecraft), not shipped: a payload tagged with its type id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {}
}
