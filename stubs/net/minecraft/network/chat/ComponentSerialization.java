// Stand-in for net.minecraft.network.chat.ComponentSerialization (Minecraft), not shipped: writes a Component (key, args or text) to a buffer and back.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    /**
     * Only the text, key and arguments are kept, and non-text arguments come back as strings,
     * whereas Minecraft's codec also keeps style and argument types.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
        StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private static void write(RegistryFriendlyByteBuf buf, Component component) {
        MutableComponent c = component instanceof MutableComponent m ? m : Component.literal(component.getString());
        buf.writeBoolean(c.getKey() != null);
        if (c.getKey() == null) {
            buf.writeUtf(c.getText());
            return;
        }
        buf.writeUtf(c.getKey());
        buf.writeVarInt(c.getArgs().length);
        for (Object arg : c.getArgs()) {
            buf.writeBoolean(arg instanceof Component);
            if (arg instanceof Component inner) write(buf, inner);
            else buf.writeUtf(String.valueOf(arg));
        }
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        if (!buf.readBoolean()) return Component.literal(buf.readUtf());
        String key = buf.readUtf();
        Object[] args = new Object[buf.readVarInt()];
        for (int i = 0; i < args.length; i++) args[i] = buf.readBoolean() ? read(buf) : buf.readUtf();
        return Component.translatable(key, args);
    }
}
