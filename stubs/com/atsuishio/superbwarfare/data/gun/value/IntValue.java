// Stand-in for a superbwarfare gun data value (Superb Warfare), not shipped: one stored int.
package com.atsuishio.superbwarfare.data.gun.value;

public class IntValue {
    private int value;

    public int get() { return value; }
    public void set(int value) { this.value = value; }
}
