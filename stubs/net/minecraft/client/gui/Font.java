// Stand-in for net.minecraft.client.gui.Font (Minecraft), not shipped: fixed-width text metrics.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.length() * 6; }
}
