/*
 * Runs the mod's client against a live server through Host and checks what players would see and
 * hear. The tests advance the game tick by tick or send commands, then read the recorded frame
 * (particle counts, camera angles, HUD text, layers, field of view), the sound ids printed while a
 * block runs, or a pixel read back from the GL framebuffer. The jet and dome tests instead call
 * the renderers directly and check the vertex positions they write. Each test uses its own Host,
 * closed by use.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity.Phase
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity
import com.example.sbwhelldiver.entity.deploy
import com.example.sbwhelldiver.entity.mob
import com.mojang.blaze3d.vertex.VertexConsumer
import host.Host
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.math.abs
import net.minecraft.client.Camera
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.ParticleEngine
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.client.gui.VanillaGuiLayers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL33C.GL_READ_FRAMEBUFFER
import org.lwjgl.opengl.GL33C.GL_RGBA
import org.lwjgl.opengl.GL33C.GL_UNSIGNED_BYTE
import org.lwjgl.opengl.GL33C.glBindFramebuffer
import org.lwjgl.opengl.GL33C.glReadPixels

/** The client's frames draw through GL under the X display with Mesa: the README's test command runs under xvfb-run. */
class ClientTest {
    /** Collects the positions of the vertices written to it. */
    private class Vertices : VertexConsumer {
        /**
         * Only vertex positions are recorded; colour, texture coordinates and light are accepted
         * and dropped, so tests can compare geometry alone.
         */
        val points = mutableListOf<Vec3>()
        override fun vertex(x: Double, y: Double, z: Double) = apply { points += Vec3(x, y, z) }
        override fun color(r: Int, g: Int, b: Int, a: Int) = this
        override fun uv(u: Float, v: Float) = this
        override fun uv2(packedLight: Int) = this
        override fun endVertex() {}
    }

    /** The ids the sound stand-in prints while the block runs. */
    private fun heard(block: () -> Unit): List<String> {
        // System.out is swapped for a buffer only while the block runs, and finally puts the old
        // stream back even if the block throws, so later output is not lost.
        val out = System.out
        val bytes = ByteArrayOutputStream()
        System.setOut(PrintStream(bytes, true))
        try { block() } finally { System.setOut(out) }
        // Only lines starting with "[sound] " count; the prefix is removed, leaving ids such as
        // sbw_helldiver:sfx_hellpod_impact.
        return bytes.toString().lines().filter { it.startsWith("[sound] ") }.map { it.removePrefix("[sound] ") }
    }

    /**
     * Fails with a NullPointerException if the client has not recorded a frame yet.
     */
    private fun frame(host: Host) = host.client.lastFrameStandIn!!

    /** The colour of the middle pixel of the client's last frame, as RGBA bytes. */
    private fun middlePixel(host: Host): Int {
        val pixel = BufferUtils.createByteBuffer(4)
        // Reads back the client's main render target, so the pixel is the frame the game drew and
        // not whatever the default framebuffer holds.
        glBindFramebuffer(GL_READ_FRAMEBUFFER, host.client.mainRenderTarget.frameBufferId)
        glReadPixels(Host.WIDTH / 2, Host.HEIGHT / 2, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel)
        // The four bytes are packed into one Int only so two pixels can be compared; their order
        // within the Int does not matter for that.
        return pixel.getInt(0)
    }

    @Test
    fun `a falling pod fires its jets, is heard arriving, shakes the camera as it lands and raises a dome drawn through GL`() = Host().use { host ->
        System.setProperty("sbw_helldiver.energyShaderSmokeTest", "true")
        try {
            host.run("summon sbw_helldiver:shield_generator 0.5 64 3.5")
            val pod = host.server.overworld().allEntities.filterIsInstance<ShieldGeneratorEntity>().single()
            var jets = 0
            val sounds = heard {
                // Ticks until the pod leaves FALLING and keeps the largest jet particle count seen
                // in any frame. The extra tick after the loop lets the impact sound be printed
                // inside heard.
                while (pod.phase == Phase.FALLING) {
                    host.tick(1)
                    jets = maxOf(jets, frame(host).particles["HellpodJetParticle"] ?: 0)
                }
                host.tick(1)
            }
            assertTrue(jets > 0)
            assertTrue("sbw_helldiver:sfx_hellpod_entry_whistle" in sounds && "sbw_helldiver:sfx_hellpod_impact" in sounds, "$sounds")
            // Dev looks level and straight ahead: the landing wobbles the camera, for 30 ticks.
            val shake = (1..10).map { host.tick(1); frame(host) }
            assertTrue(shake.maxOf { abs(it.pitch) } > 0.5f && shake.maxOf { abs(it.roll) } > 0.3f)
            // After 10 + 30 = 40 ticks the 30-tick wobble is over, so all three angles are back to
            // exactly zero.
            host.tick(30)
            assertEquals(listOf(0f, 0f, 0f), frame(host).let { listOf(it.yaw, it.pitch, it.roll) })
            // Taken before the dome exists, as the colour to compare against.
            val sky = middlePixel(host)

            // Waits at most 200 ticks and stops ticking once the pod is ACTIVE.
            repeat(200) { if (pod.phase != Phase.ACTIVE) host.tick(1) }
            host.tick(20)
            val drawn = FieldVolumeRenderer.renderedFrames()
            host.tick(1)
            // While the dome is shown, the renderer's counter rises by exactly one per tick.
            assertEquals(drawn + 1, FieldVolumeRenderer.renderedFrames())
            // Dev stands inside the dome: its blue covers the middle of the sky-cleared view.
            assertNotEquals(sky, middlePixel(host))
        } finally {
            System.clearProperty("sbw_helldiver.energyShaderSmokeTest")
        }
    }

    @Test
    fun `a laser sentry is heard warming and firing and its beam is drawn only while it fires`() = Host().use { host ->
        val zombie = mob(host, "0.5 64 14.5")
        lateinit var laser: SentryHellpodEntity
        val sounds = heard {
            laser = deploy(host, "laser_sentry", "0.5 64 6.5")
            // Ticks at most 60 times, stopping as soon as the beam has positive length.
            repeat(60) { if (laser.beamLength <= 0f) host.tick(1) }
        }
        assertTrue(sounds.containsAll(listOf("sbw_helldiver:sfx_laser_warmup", "sbw_helldiver:sfx_laser_fire_start")), "$sounds")
        val drawn = FieldVolumeRenderer.renderedFrames()
        host.tick(1)
        assertEquals(drawn + 1, FieldVolumeRenderer.renderedFrames())
        // With the only target gone the sentry stops firing within 60 ticks, and afterwards the
        // counter no longer rises.
        zombie.discard()
        assertTrue("sbw_helldiver:sfx_laser_fire_stop" in heard { host.tick(60) })
        val idle = FieldVolumeRenderer.renderedFrames()
        host.tick(1)
        assertEquals(idle, FieldVolumeRenderer.renderedFrames())
    }

    @Test
    fun `the mounted HMG's HUD shows its ammunition in place of the crosshair and aiming narrows the view`() = Host().use { host ->
        val hmg = deploy<HmgEmplacementEntity>(host, "hmg_emplacement", "0.5 64 3.5")
        // Pressing and releasing use while looking at the emplacement mounts it; two ticks later
        // the HUD shows the full 300 rounds and hides the crosshair and hand.
        host.run("look ${hmg.id}")
        host.tick(1)
        host.run("key use")
        host.run("key use up")
        host.tick(2)
        assertEquals(listOf("Ammo 300 / 300"), frame(host).text)
        assertFalse(VanillaGuiLayers.CROSSHAIR in frame(host).layers || frame(host).hand)
        assertEquals(70.0, frame(host).fov)
        // Holding right mouse aims: the field of view drops from 70 to 50 and filled rectangles
        // are drawn.
        host.run("mouse right")
        host.tick(1)
        assertEquals(50.0, frame(host).fov, 0.1)
        assertTrue(frame(host).fills > 0)
        host.run("mouse right up")
        // Sneaking dismounts, which clears the HUD text and brings back the crosshair and hand.
        host.run("key sneak")
        host.tick(2)
        host.run("key sneak up")
        assertEquals(emptyList<String>(), frame(host).text)
        assertTrue(VanillaGuiLayers.CROSSHAIR in frame(host).layers && frame(host).hand)
    }

    @Test
    fun `a jet quad runs its length along the nozzle and is as wide as the particle across the view, or across x seen end on`() {
        // Particle at (2, 70, 3); the camera at (2, 72, -1) looks level along +z, so the nozzle is
        // seen from the side.
        val jet = HellpodJetParticle(ClientLevel(), 2.0, 70.0, 3.0, 0.0, 0.0, 0.0, ParticleEngine.MutableSpriteSet("jet"))
        val camera = Camera().apply { setupStandIn(Vec3(2.0, 72.0, -1.0), 0f, 0f) }
        val side = Vertices().also { jet.render(it, camera, 1f) }.points
        assertEquals(4, side.size)
        val (rearLeft, frontLeft, frontRight) = side
        // Vertices are relative to the camera: (2 - 2, 70 - 72, 3 - (-1)) = (0, -2, 4), so the
        // front edge is centred on the particle itself.
        assertEquals(0.0, frontLeft.add(frontRight).scale(0.5).distanceTo(Vec3(0.0, -2.0, 4.0)), 1e-6)
        // The rear edge lies 2.3 blocks below the front edge, giving the jet's length along the
        // nozzle.
        assertEquals(-2.3, rearLeft.y - frontLeft.y, 1e-6)
        val width = frontRight.subtract(frontLeft)
        assertEquals(0.0, width.y, 1e-6)
        assertEquals(0.0, width.z, 1e-6)
        assertTrue(abs(width.x) in 0.3..0.35)
        // Camera straight above with pitch 90, looking down the nozzle; the quad must still be
        // over 0.29 wide across x.
        camera.setupStandIn(Vec3(2.0, 80.0, 3.0), 0f, 90f)
        val endOn = Vertices().also { jet.render(it, camera, 1f) }.points
        assertTrue(endOn[2].subtract(endOn[1]).x > 0.29)
    }

    @Test
    fun `the dome is a closed sphere of the shield's radius around its centre and the beam climbs from the emitter to its top`() = Host().use { host ->
        deploy<ShieldGeneratorEntity>(host, "shield_generator", "0.5 64 3.5")
        // Twenty ticks let the client receive the deployed shield before its client entity is
        // looked up.
        host.tick(20)
        val shield = host.client.level!!.allEntities.filterIsInstance<ShieldGeneratorEntity>().single()
        val camera = Vec3(0.5, 65.62, 0.5)
        val written = Vertices()
        var flushes = 0
        // The vertex source always returns the same collector, so dome and beam vertices arrive in
        // one list, dome first; the flush callback is expected to run twice.
        ShieldGeneratorClient.renderScene(1f, camera, com.mojang.blaze3d.vertex.PoseStack(), { written }) { flushes++ }
        assertEquals(2, flushes)
        val center = shield.shieldCenter(1f).subtract(camera)
        val dome = written.points.dropLast(8)
        // 32 × 96 quads of 4 vertices each: 12288 dome vertices, followed by 8 beam vertices.
        assertEquals(32 * 96 * 4, dome.size)
        dome.forEach { assertEquals(ShieldGeneratorEntity.RADIUS, it.distanceTo(center), 1e-3) }
        val beam = written.points.takeLast(8)
        val start = shield.emitter(1f).subtract(camera)
        val top = center.add(0.0, ShieldGeneratorEntity.RADIUS, 0.0)
        // Vertices 0 and 3 form the beam's bottom edge at the emitter, and vertices 1 and 2 its
        // top edge at the dome's highest point, centre plus RADIUS in y.
        assertEquals(0.0, beam[0].add(beam[3]).scale(0.5).distanceTo(start), 1e-4)
        assertEquals(0.0, beam[1].add(beam[2]).scale(0.5).distanceTo(top), 1e-4)
    }
}
