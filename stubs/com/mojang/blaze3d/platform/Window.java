// Stand-in for com.mojang.blaze3d.platform.Window (Minecraft), not shipped: window handle and GUI-scaled size the host sets.
package com.mojang.blaze3d.platform;

public class Window {
    private long window;
    private int width, height;
    private double guiScale;

    public Window(int width, int height, double guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }

    public long getWindow() { return window; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    // Host hook: a real GLFW window (0 for none) and its size.
    public void setupStandIn(long handle, int width, int height, double guiScale) {
        this.window = handle; this.width = width; this.height = height; this.guiScale = guiScale;
    }
}
