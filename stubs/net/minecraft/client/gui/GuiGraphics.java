// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft), not shipped: records drawn text and fills instead of drawing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public final List<String> drawnTextStandIn = new ArrayList<>();
    public int fillsStandIn;

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        String s = text.getString();
        drawnTextStandIn.add(s);
        return x + font.width(s);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) { fillsStandIn++; }
}
