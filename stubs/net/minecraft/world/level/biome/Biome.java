// Stand-in for net.minecraft.world.level.biome.Biome (Minecraft), not shipped: a biome with its temperature.
package net.minecraft.world.level.biome;

public class Biome {
    private final float baseTemperature;

    public Biome(float baseTemperature) { this.baseTemperature = baseTemperature; }

    public float getBaseTemperature() { return baseTemperature; }
}
