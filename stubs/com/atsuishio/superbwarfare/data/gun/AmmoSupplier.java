// Stand-in for the superbwarfare vehicle ammo source (Superb Warfare), not shipped: rounds available outside the magazine.
package com.atsuishio.superbwarfare.data.gun;

public interface AmmoSupplier {
    int available();
}
