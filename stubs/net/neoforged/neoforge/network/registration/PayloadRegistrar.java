// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar (NeoForge), not shipped: records payload types with their codec, direction and handler.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public record Channel<T extends CustomPacketPayload>(boolean toServer, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new HashMap<>();
    /**
     * The version is only quoted in the duplicate-registration error, unlike NeoForge, which
     * checks it against the other side when connecting.
     */
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public static Channel<?> channel(ResourceLocation id) { return CHANNELS.get(id); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Channel<>(true, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Channel<>(false, codec, handler));
    }

    private PayloadRegistrar add(CustomPacketPayload.Type<?> type, Channel<?> channel) {
        if (CHANNELS.putIfAbsent(type.id(), channel) != null) throw new IllegalStateException("Payload " + type.id() + " registered twice (version " + version + ")");
        return this;
    }
}
