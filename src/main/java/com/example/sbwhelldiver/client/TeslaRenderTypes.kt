/*
 * Render types of the tesla tower: ARC for the lightning ribbons and PLASMA for the glow quads,
 * each with its core shader (shaders/core/tesla_arc, tesla_plasma) loaded when the game registers
 * its shaders. isReady is true once both loaded.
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
object TeslaRenderTypes {
    private val shaders = HashMap<String, ShaderInstance>()

    @JvmField
    val ARC = RenderType("sbw_helldiver_tesla_arc", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)

    @JvmField
    val PLASMA = RenderType("sbw_helldiver_tesla_plasma", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)

    fun isReady() = shaders.size == 2

    @SubscribeEvent
    fun register(event: RegisterShadersEvent) {
        shaders.clear()
        for (name in listOf("tesla_arc", "tesla_plasma")) try {
            event.registerShader(ShaderInstance(event.resourceProvider, ResourceLocation.fromNamespaceAndPath("sbw_helldiver", name),
                DefaultVertexFormat.POSITION_TEX_COLOR)) { shaders[name] = it }
        } catch (e: IOException) {
            LOGGER.warn("Tesla shader {} not loaded: {}", name, e.toString())
        }
    }
}
