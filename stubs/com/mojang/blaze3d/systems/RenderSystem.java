// Stand-in for com.mojang.blaze3d.systems.RenderSystem (Minecraft), not shipped: the shader time and fog range the host sets.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static float shaderGameTime;
    private static float shaderFogStart = Float.MAX_VALUE;
    private static float shaderFogEnd;

    private RenderSystem() {}

    // Same day-cycle fraction as the game: (game time mod 24000 + partial) / 24000.
    public static void setShaderGameTime(long gameTime, float partialTick) { shaderGameTime = ((gameTime % 24000L) + partialTick) / 24000.0F; }
    public static float getShaderGameTime() { return shaderGameTime; }
    public static void setShaderFogStart(float start) { shaderFogStart = start; }
    public static float getShaderFogStart() { return shaderFogStart; }
    public static void setShaderFogEnd(float end) { shaderFogEnd = end; }
    public static float getShaderFogEnd() { return shaderFogEnd; }
}
