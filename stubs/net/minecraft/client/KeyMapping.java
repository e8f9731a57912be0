// Stand-in for net.minecraft.client.KeyMapping (Minecraft), not shipped: a key whose held state and clicks the host sets.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int key, String category) { this.name = name; this.key = key; this.category = category; }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    // Host hook: one press of the key.
    public void clickStandIn() { clickCount++; }
}
