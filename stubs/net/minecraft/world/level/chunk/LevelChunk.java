// Stand-in for net.minecraft.world.level.chunk.LevelChunk (Minecraft), not shipped: a loaded chunk of the flat world.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public record LevelChunk(ChunkPos getPos) {}
