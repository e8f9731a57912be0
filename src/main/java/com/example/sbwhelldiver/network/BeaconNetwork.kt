/*
 * The mod's network channel. Each message class is registered once with its direction, encoder,
 * decoder and handler, and travels inside a Payload whose type id is sbw_helldiver:<name>.
 * register() hooks the registration onto the mod bus; CHANNEL sends a message to the server, or
 * to the clients a PacketTargets target names.
 */
package com.example.sbwhelldiver.network

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent
import net.neoforged.neoforge.network.handling.IPayloadContext
import net.neoforged.neoforge.network.registration.PayloadRegistrar
import thedarkcolour.kotlinforforge.neoforge.KotlinModLoadingContext

/**
 * Holds every message the mod sends. The init block fills the table as soon as the object is first
 * touched, so the table is complete before register or CHANNEL can use it.
 */
object BeaconNetwork {
    /**
     * Passed to the registrar for all messages; every message shares this one version string.
     */
    const val VERSION = "1"

    /** A message wrapped for transport, carrying its registered type. */
    class Payload(private val type: CustomPacketPayload.Type<Payload>, val message: Any) : CustomPacketPayload {
        override fun type() = type
    }

    private class Message<T : Any>(
        val name: String,
        val toServer: Boolean,
        val encode: (T, RegistryFriendlyByteBuf) -> Unit,
        val decode: (RegistryFriendlyByteBuf) -> T,
        val handle: (T, IPayloadContext) -> Unit,
    ) {
        /**
         * Built once per message from its name, e.g. "hmg_input" becomes sbw_helldiver:hmg_input.
         */
        val type = CustomPacketPayload.Type<Payload>(ResourceLocation.fromNamespaceAndPath("sbw_helldiver", name))

        /**
         * The casts hold because wrap picks the entry by the message's exact class, which is this
         * entry's T, and decode only ever wraps a T.
         */
        @Suppress("UNCHECKED_CAST")
        fun register(registrar: PayloadRegistrar) {
            // Writing unwraps the message for encode. Reading wraps the decoded message in a
            // Payload tagged with this same type.
            val codec = StreamCodec.of<RegistryFriendlyByteBuf, Payload>(
                { buf, payload -> encode(payload.message as T, buf) },
                { buf -> Payload(type, decode(buf)) },
            )
            // The direction decides which registrar call is used; the handler gets the bare
            // message, not the Payload.
            if (toServer) registrar.playToServer(type, codec) { payload, context -> handle(payload.message as T, context) }
            else registrar.playToClient(type, codec) { payload, context -> handle(payload.message as T, context) }
        }
    }

    /**
     * Keyed by exact Java class, so a subclass of a registered message is not found. The linked
     * map keeps init order, and messages register in that order.
     */
    private val messages = linkedMapOf<Class<*>, Message<*>>()

    /**
     * Reified so the table key is T's own class, the same key wrap looks up.
     */
    private inline fun <reified T : Any> message(
        name: String, toServer: Boolean,
        noinline encode: (T, RegistryFriendlyByteBuf) -> Unit,
        noinline decode: (RegistryFriendlyByteBuf) -> T,
        noinline handle: (T, IPayloadContext) -> Unit,
    ) { messages[T::class.java] = Message(name, toServer, encode, decode, handle) }

    /**
     * Four client-to-server messages followed by five server-to-client ones. A new message must be
     * added here, or wrap throws when it is sent.
     */
    init {
        message<HmgInputPacket>("hmg_input", true, { p, b -> p.encode(b) }, HmgInputPacket::decode, HmgInputPacket::handle)
        message<DropSteerPacket>("drop_steer", true, { p, b -> p.encode(b) }, DropSteerPacket::decode, DropSteerPacket::handle)
        message<MarkInputPacket>("mark_input", true, { p, b -> p.encode(b) }, MarkInputPacket::decode, MarkInputPacket::handle)
        message<DropReadyPacket>("drop_ready", true, { p, b -> p.encode(b) }, DropReadyPacket::decode, DropReadyPacket::handle)
        message<DropPreparePacket>("drop_prepare", false, { p, b -> p.encode(b) }, DropPreparePacket::decode, DropPreparePacket::handle)
        message<DropCancelPacket>("drop_cancel", false, { p, b -> p.encode(b) }, DropCancelPacket::decode, DropCancelPacket::handle)
        message<MarkSnapshotPacket>("mark_snapshot", false, { p, b -> p.encode(b) }, MarkSnapshotPacket::decode, MarkSnapshotPacket::handle)
        message<MarkFeedbackPacket>("mark_feedback", false, { p, b -> p.encode(b) }, MarkFeedbackPacket::decode, MarkFeedbackPacket::handle)
        message<MarkSettingsPacket>("mark_settings", false, { p, b -> p.encode(b) }, MarkSettingsPacket::decode, MarkSettingsPacket::handle)
    }

    /**
     * Must be called before the mod bus fires RegisterPayloadHandlersEvent, or no message is
     * registered.
     */
    fun register() {
        KotlinModLoadingContext.get().kEventBus.addListener<RegisterPayloadHandlersEvent> { e ->
            val registrar = e.registrar(VERSION)
            messages.values.forEach { it.register(registrar) }
        }
    }

    object CHANNEL {
        private fun wrap(message: Any): Payload {
            // Throws IllegalArgumentException naming the class when it is not in the table.
            val entry = requireNotNull(messages[message.javaClass]) { "Unregistered message ${message.javaClass.name}" }
            return Payload(entry.type, message)
        }

        fun sendToServer(message: Any) = PacketDistributor.sendToServer(wrap(message))

        /**
         * The target's deliver runs now, so the receiver bound by with() is read at send time.
         */
        fun send(target: PacketTargets.Target, message: Any) = target.deliver(wrap(message))
    }
}
