// Stand-in for the superbwarfare model animation context (Superb Warfare), not shipped: which animations a model is playing, how, and from which tick offset.
package com.atsuishio.superbwarfare.client.animation;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnimationContext {
    public record Playing(AnimationPlayType type, int startTick) {}

    private final Map<String, Playing> playing = new LinkedHashMap<>();

    public void playAnimation(String name, AnimationPlayType type, int startTick) {
        playing.put(name, new Playing(type, startTick));
    }

    public void stopAnimation(String name, int fadeTicks) {
        playing.remove(name);
    }

    public Map<String, Playing> getPlaying() { return playing; }
}
