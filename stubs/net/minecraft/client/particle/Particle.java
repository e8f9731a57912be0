// Stand-in for net.minecraft.client.particle.Particle (Minecraft), not shipped: position, motion, age and colour of one particle.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.6F, bbHeight = 1.8F;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1F, gCol = 1F, bCol = 1F, alpha = 1F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    /**
     * Speeds are kept as given, where Minecraft randomizes and rescales them.
     */
    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction; yd *= friction; zd *= friction;
        if (onGround) { xd *= 0.7; zd *= 0.7; }
    }

    /**
     * Where Minecraft zeroes xd or zd when a horizontal move is blocked, this stub zeroes yd when
     * the vertical move is cut.
     */
    public void move(double dx, double dy, double dz) {
        double oy = dy;
        if (hasPhysics && level != null) {
            Vec3 clipped = level.collideStandIn(getBoundingBox(), new Vec3(dx, dy, dz));
            dx = clipped.x; dy = clipped.y; dz = clipped.z;
        }
        setPos(x + dx, y + dy, z + dz);
        onGround = oy != dy && oy < 0.0;
        if (oy != dy) yd = 0;
    }

    public AABB getBoundingBox() {
        return new AABB(x - bbWidth / 2, y, z - bbWidth / 2, x + bbWidth / 2, y + bbHeight, z + bbWidth / 2);
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    /**
     * A fixed full brightness, where Minecraft reads the light at the particle's position.
     */
    protected int getLightColor(float partialTick) { return 0xF000F0; }

    public Particle scale(float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    protected void setAlpha(float alpha) { this.alpha = alpha; }
    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public int getLifetime() { return lifetime; }
    protected void setSize(float width, float height) { bbWidth = width; bbHeight = height; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vec3 getPosStandIn() { return new Vec3(x, y, z); }
    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
}
