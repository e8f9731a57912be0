// Stand-in for net.minecraft.client.MouseHandler (Minecraft), not shipped: whether the mouse is grabbed.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;

    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; }
    public void releaseMouse() { mouseGrabbed = false; }
}
