/*
 * Ground under each fog field, sampled once per field and cached until clear. A 33 by 33 grid of
 * one-block columns centred on the field's block holds the client level's surface height of each
 * column. depth is how far the lowest column lies below the field (0 when none does). floors holds
 * each column's height above that lowest point, x by x within each z row, which is what the fog
 * shader reads back as floor minus DownwardDepth; x and z are the grid's world corner.
 */
package com.example.sbwhelldiver.client;

import com.example.sbwhelldiver.entity.MortarFieldEntity;

import java.nio.FloatBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.BufferUtils;

final class FieldTerrainMask {
    record Data(float depth, int width, int height, FloatBuffer floors, double x, double z) {}

    static final int SIZE = 33;
    private static final Map<MortarFieldEntity, Data> cache = new WeakHashMap<>();

    private FieldTerrainMask() {}

    static Data get(MortarFieldEntity field) {
        return cache.computeIfAbsent(field, FieldTerrainMask::sample);
    }

    static float maximumDepth(MortarFieldEntity field) {
        return get(field).depth();
    }

    static void clear() {
        cache.clear();
    }

    private static Data sample(MortarFieldEntity field) {
        Level level = Minecraft.getInstance().level;
        int x0 = Mth.floor(field.getX()) - SIZE / 2, z0 = Mth.floor(field.getZ()) - SIZE / 2;
        float[] ground = new float[SIZE * SIZE];
        float depth = 0;
        for (int j = 0; j < SIZE; j++) for (int i = 0; i < SIZE; i++) {
            ground[j * SIZE + i] = (float) (level.getHeight(Heightmap.Types.MOTION_BLOCKING, x0 + i, z0 + j) - field.getY());
            depth = Math.max(depth, -ground[j * SIZE + i]);
        }
        FloatBuffer floors = BufferUtils.createFloatBuffer(SIZE * SIZE);
        for (float height : ground) floors.put(height + depth);
        return new Data(depth, SIZE, SIZE, floors.flip(), x0, z0);
    }
}
