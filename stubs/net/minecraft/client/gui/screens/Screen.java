// Stand-in for net.minecraft.client.gui.screens.Screen (Minecraft), not shipped: an open menu, only its title.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    public Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }
}
