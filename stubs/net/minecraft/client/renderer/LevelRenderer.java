// Stand-in for net.minecraft.client.renderer.LevelRenderer (Minecraft), not shipped: a section counts as compiled once its chunk is present.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public class LevelRenderer {
    public boolean isSectionCompiled(BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
