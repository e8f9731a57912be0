// Stand-in for net.minecraft.world.level.Level (Minecraft), not shipped: a flat world (solid below GROUND_Y, air above, blocks can be removed) with its entities, game time, sounds and registries.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    /** The top of the flat ground: blocks below this height are solid. */
    public static final int GROUND_Y = 64;

    /** A sound the level played (nothing is heard; the host may print them). */
    public record PlayedSound(SoundEvent sound, SoundSource source, Vec3 at, float volume, float pitch) {}

    public final boolean isClientSide;
    public boolean isClientSide() { return isClientSide; }
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, Boolean> changedBlocks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private final Biome biome = new Biome(0.8f);
    private final RegistryAccess registryAccess = new RegistryAccess();
    public final List<PlayedSound> soundsStandIn = new ArrayList<>();
    private long gameTime;

    protected Level(boolean clientSide) { this(clientSide, OVERWORLD); }

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.isClientSide = clientSide;
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * Always null here, even on the server side, where Minecraft returns the running server.
     */
    public MinecraftServer getServer() { return null; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public DamageSources damageSources() { return damageSources; }
    public long getGameTime() { return gameTime; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(biome); }
    /**
     * The build range is fixed for every dimension here, NETHER included; Minecraft takes it from
     * each dimension's type.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }

    // ── blocks ──
    public boolean isSolidStandIn(int x, int y, int z) {
        Boolean changed = changedBlocks.get(new BlockPos(x, y, z));
        return changed != null ? changed : y < GROUND_Y && y >= getMinBuildHeight();
    }

    public BlockState getBlockState(BlockPos pos) { return isSolidStandIn(pos.getX(), pos.getY(), pos.getZ()) ? BlockState.STONE : BlockState.AIR; }
    public FluidState getFluidState(BlockPos pos) { return FluidState.EMPTY; }
    public boolean removeBlock(BlockPos pos, boolean moving) {
        if (!isSolidStandIn(pos.getX(), pos.getY(), pos.getZ())) return false;
        changedBlocks.put(pos, false);
        return true;
    }

    /** Every chunk of the flat world is generated on demand; the call only hands the chunk back. */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(new ChunkPos(chunkX, chunkZ)); }
    public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The first air block above the highest solid block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here, while Minecraft keeps a separate height for each
        // type.
        for (int y = GROUND_Y - 1; y >= getMinBuildHeight(); y--) if (isSolidStandIn(x, y, z)) return y + 1;
        return getMinBuildHeight();
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Only blocks are checked here; Minecraft's check also counts entities that collide like
        // blocks and the world border.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (isSolidStandIn(p.getX(), p.getY(), p.getZ()) && new AABB(p).intersects(box)) return false;
        }
        return true;
    }

    /** Walks the ray block by block and stops at the first solid block it enters. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo(), d = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        if (isSolidStandIn(x, y, z)) return new BlockHitResult(from, Direction.UP, new BlockPos(x, y, z), true);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tx = boundary(from.x, d.x, x, sx), ty = boundary(from.y, d.y, y, sy), tz = boundary(from.z, d.z, z, sz);
        double dx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x), dy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y), dz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        while (true) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) { t = tx; x += sx; tx += dx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; y += sy; ty += dy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; z += sz; tz += dz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
            if (t > 1.0) return BlockHitResult.miss(to, face, BlockPos.containing(to));
            if (isSolidStandIn(x, y, z)) return new BlockHitResult(from.add(d.scale(t)), face, new BlockPos(x, y, z), false);
        }
    }

    private static double boundary(double start, double delta, int block, int step) {
        if (step == 0) return Double.MAX_VALUE;
        return ((step > 0 ? block + 1 : block) - start) / delta;
    }

    /** The part of motion that box can move before it meets a solid block, axis by axis (Y, X, Z). */
    public Vec3 collideStandIn(AABB box, Vec3 motion) {
        double my = sweep(box, motion.y, 1);
        box = box.move(0, my, 0);
        double mx = sweep(box, motion.x, 0);
        box = box.move(mx, 0, 0);
        double mz = sweep(box, motion.z, 2);
        return new Vec3(mx, my, mz);
    }

    private double sweep(AABB box, double move, int axis) {
        if (move == 0) return 0;
        double[] step = new double[3];
        step[axis] = move;
        AABB reach = box.expandTowards(step[0], step[1], step[2]);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(reach.minX, reach.minY, reach.minZ),
                BlockPos.containing(reach.maxX - 1e-7, reach.maxY - 1e-7, reach.maxZ - 1e-7))) {
            if (!isSolidStandIn(p.getX(), p.getY(), p.getZ())) continue;
            AABB b = new AABB(p);
            boolean overlap = true;
            for (int other = 0; other < 3; other++)
                if (other != axis && (max(box, other) <= min(b, other) || min(box, other) >= max(b, other))) overlap = false;
            if (!overlap) continue;
            if (move > 0 && max(box, axis) <= min(b, axis)) move = Math.min(move, min(b, axis) - max(box, axis));
            else if (move < 0 && min(box, axis) >= max(b, axis)) move = Math.max(move, max(b, axis) - min(box, axis));
        }
        return move;
    }

    private static double min(AABB b, int axis) { return axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ; }
    private static double max(AABB b, int axis) { return axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ; }

    // ── entities ──
    public boolean addFreshEntity(Entity entity) {
        // Entities are matched by numeric id here; Minecraft's server refuses a duplicate by UUID.
        if (entity.isRemoved() || entities.containsKey(entity.getId())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevelStandIn(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    public void removeEntityStandIn(Entity entity) {
        if (entities.remove(entity.getId()) != null) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public Entity getEntity(int id) { return entities.get(id); }
    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && e.getBoundingBox().intersects(box) && test.test(e)) found.add(e);
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities.values()) if (type.isInstance(e) && e.getBoundingBox().intersects(box) && test.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    /** One tick: game time, then vehicles tick and their passengers ride along; removed entities leave. */
    public void tickEntitiesStandIn() {
        gameTime++;
        for (Entity e : List.copyOf(entities.values())) {
            if (!e.isRemoved() && !e.isPassenger()) {
                e.setOldPosAndRot();
                e.tickCount++;
                e.tick();
                for (Entity passenger : e.getPassengers()) {
                    passenger.setOldPosAndRot();
                    passenger.tickCount++;
                    passenger.rideTick();
                }
            }
            if (e.isRemoved()) {
                entities.remove(e.getId());
                NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
            }
        }
    }

    // ── sounds and particles ──
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The except argument is ignored, so the sound is recorded for everyone, while Minecraft
        // does not send it to that player.
        soundsStandIn.add(new PlayedSound(sound, source, new Vec3(x, y, z), volume, pitch));
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {}
}
