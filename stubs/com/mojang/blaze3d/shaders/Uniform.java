// Stand-in for com.mojang.blaze3d.shaders.Uniform (Minecraft), not shipped: a named float uniform holding its values.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import org.lwjgl.BufferUtils;

/**
 * Setters only store values; Minecraft's also mark the uniform for upload.
 */
public class Uniform {
    private final String name;
    private final FloatBuffer values;

    public Uniform(String name, int count) { this.name = name; this.values = BufferUtils.createFloatBuffer(count); }

    public String getName() { return name; }
    public FloatBuffer getFloatBuffer() { return values; }
    public void set(float x) { values.put(0, x); }
    public void set(float x, float y, float z) { values.put(0, x).put(1, y).put(2, z); }
    public void set(float x, float y, float z, float w) { values.put(0, x).put(1, y).put(2, z).put(3, w); }
}
