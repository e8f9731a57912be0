// Stand-in for superbwarfare AnimationPlayType (Superb Warfare), not shipped: how a model animation plays out.
package com.atsuishio.superbwarfare.client.animation;

public enum AnimationPlayType { LOOP, PLAY_ONCE_HOLD, PLAY_ONCE_STOP }
