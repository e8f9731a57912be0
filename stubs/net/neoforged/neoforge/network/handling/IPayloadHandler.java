// Stand-in for net.neoforged.neoforge.network.handling.IPayloadHandler (NeoForge), not shipped: handles one received payload.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
