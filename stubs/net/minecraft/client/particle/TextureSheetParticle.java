// Stand-in for net.minecraft.client.particle.TextureSheetParticle (Minecraft), not shipped: a camera-facing quad with an atlas sprite.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    protected void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }
    public void pickSprite(SpriteSet sprites) { setSprite(sprites.get(random)); }
    public void setSpriteFromAge(SpriteSet sprites) { if (!removed) setSprite(sprites.get(age, lifetime)); }

    /**
     * A missing sprite gives the full 0 to 1 UV range in this stub, while Minecraft's particle
     * reads the sprite directly and throws.
     */
    protected float getU0() { return sprite == null ? 0F : sprite.getU0(); }
    protected float getU1() { return sprite == null ? 1F : sprite.getU1(); }
    protected float getV0() { return sprite == null ? 0F : sprite.getV0(); }
    protected float getV1() { return sprite == null ? 1F : sprite.getV1(); }
    public float getQuadSize(float partialTick) { return quadSize; }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        float px = (float) (Mth.lerp(partialTick, xo, x) - cam.x);
        float py = (float) (Mth.lerp(partialTick, yo, y) - cam.y);
        float pz = (float) (Mth.lerp(partialTick, zo, z) - cam.z);
        // The quad always faces the camera rotation alone here; Minecraft's turns it further by
        // the particle's roll.
        Quaternionf rotation = camera.rotation();
        float size = getQuadSize(partialTick);
        float[][] corners = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
        float[][] uvs = {{getU1(), getV1()}, {getU1(), getV0()}, {getU0(), getV0()}, {getU0(), getV1()}};
        for (int i = 0; i < 4; i++) {
            Vector3f corner = new Vector3f(corners[i][0], corners[i][1], 0F).rotate(rotation).mul(size).add(px, py, pz);
            buffer.vertex(corner.x, corner.y, corner.z).uv(uvs[i][0], uvs[i][1])
                    .color(rCol, gCol, bCol, alpha).uv2(getLightColor(partialTick)).endVertex();
        }
    }
}
