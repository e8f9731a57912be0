/*
 * Server → client: a player drop was prepared. Carries the drop token, the dimension and the
 * landing point; the client starts waiting for the area to load and answers with DropReadyPacket.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.client.PlayerDropClient
import java.util.UUID
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext

data class DropPreparePacket(val token: UUID, val dimension: ResourceLocation, val point: Vec3) {
    fun encode(b: RegistryFriendlyByteBuf) {
        b.writeUUID(token); b.writeResourceLocation(dimension)
        b.writeDouble(point.x); b.writeDouble(point.y); b.writeDouble(point.z)
    }
    companion object {
        fun decode(b: RegistryFriendlyByteBuf) =
            DropPreparePacket(b.readUUID(), b.readResourceLocation(), Vec3(b.readDouble(), b.readDouble(), b.readDouble()))
        fun handle(p: DropPreparePacket, s: IPayloadContext) { s.enqueueWork { PlayerDropClient.prepare(p) } }
    }
}
