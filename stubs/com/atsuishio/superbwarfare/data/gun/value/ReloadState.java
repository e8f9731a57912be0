// Stand-in for superbwarfare ReloadState (Superb Warfare), not shipped: the reload states the mod uses.
package com.atsuishio.superbwarfare.data.gun.value;

public enum ReloadState { NOT_RELOADING }
