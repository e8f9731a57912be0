// Stand-in for net.neoforged.neoforge.client.gui.VanillaGuiLayers (NeoForge), not shipped: ids of vanilla HUD layers.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

/**
 * Only four ids here; NeoForge lists every vanilla HUD layer.
 */
public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    public static final ResourceLocation JUMP_BAR = ResourceLocation.withDefaultNamespace("jump_bar");
    public static final ResourceLocation EXPERIENCE_BAR = ResourceLocation.withDefaultNamespace("experience_bar");

    private VanillaGuiLayers() {}
}
