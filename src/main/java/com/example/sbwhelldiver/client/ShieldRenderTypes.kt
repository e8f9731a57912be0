/*
 * Render type and core shader of the shield dome and emitter beam. The shader
 * (shaders/core/shield_energy) is loaded when the game registers its shaders; until then, or if it
 * fails to load, shader() is null and nothing is drawn.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.VertexFormat
import java.io.IOException
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.ShaderInstance
import net.minecraft.resources.ResourceLocation
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.client.event.RegisterShadersEvent

@EventBusSubscriber(modid = "sbw_helldiver", bus = EventBusSubscriber.Bus.MOD, value = [Dist.CLIENT])
object ShieldRenderTypes {
    private var shader: ShaderInstance? = null

    @JvmField
    val ENERGY = RenderType("sbw_helldiver_shield_energy", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)

    @JvmStatic
    fun shader(): ShaderInstance? = shader

    @SubscribeEvent
    fun register(event: RegisterShadersEvent) {
        shader = null
        try {
            event.registerShader(ShaderInstance(event.resourceProvider, ResourceLocation.fromNamespaceAndPath("sbw_helldiver", "shield_energy"),
                DefaultVertexFormat.POSITION_TEX_COLOR)) { shader = it }
        } catch (e: IOException) {
            LOGGER.warn("Shield shader not loaded: {}", e.toString())
        }
    }
}
