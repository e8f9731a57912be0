/*
 * Turns laser sentry effects into one flat array of vertices for drawing: a heat gauge on the
 * barrel, the beam with an end flare, and overheat sparks. A resource reload loads the gauge
 * meshes from JSON. capture bakes each sentry's gauge into world-space vertices while its model
 * renders, and overheat spawns sparks that advance moves once per client tick. collect then merges
 * the cached gauges, the beams and the sparks into ten-float vertices relative to the camera, so
 * capture must run earlier in the same frame for gauges to show. Every entry point first calls
 * syncWorld(), which drops sparks and gauges when the client level changes.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.LaserClock
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.google.gson.JsonParser
import com.mojang.blaze3d.vertex.PoseStack
import java.util.WeakHashMap
import kotlin.math.ceil
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.client.event.ClientTickEvent
import org.joml.Matrix3f
import org.joml.Vector3f

@EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object LaserPostVisual : ResourceManagerReloadListener {
    /**
     * A negative segment is always drawn as dark backing, because litSegments is never below zero.
     * Each face corner holds a point index and a uv index.
     */
    private data class Mesh(val segment: Int, val points: List<Vector3f>, val faces: List<List<IntArray>>, val uvs: List<FloatArray>)
    /**
     * data holds ten floats per vertex in world space, and time is the System.nanoTime() of the
     * capture.
     */
    private data class Display(val time: Long, val data: FloatArray)
    /**
     * previous keeps the position before the last tick, so rendering can interpolate between
     * ticks.
     */
    private data class Spark(var p: Vec3, var previous: Vec3, var v: Vec3, var age: Int, val life: Int)

    private var meshes: List<Mesh> = listOf()
    /**
     * Weak keys let an entry go once nothing else references its sentry.
     */
    private val displays = WeakHashMap<SentryHellpodEntity, Display>()
    private val sparks = ArrayList<Spark>()
    private var world: ClientLevel? = null
    /**
     * Counts every spark ever spawned, and syncWorld() never resets it.
     */
    var emittedSparks = 0L
        private set

    private fun syncWorld() {
        val current = Minecraft.getInstance().level
        if (current != world) {
            // meshes are kept, because they come from resources rather than the level.
            world = current; sparks.clear(); displays.clear()
        }
    }

    override fun onResourceManagerReload(resources: ResourceManager) {
        val root = resources.openAsReader(
            ResourceLocation.fromNamespaceAndPath("sbw_helldiver", "helldivers/laser_displays.json")
        ).use { JsonParser.parseReader(it).asJsonObject }
        meshes = root["meshes"].asJsonArray.map { m ->
            val obj = m.asJsonObject
            Mesh(
                obj["segment"].asInt,
                obj["positions"].asJsonArray.map { point ->
                    val p = point.asJsonArray
                    Vector3f(
                        -p[0].asFloat / 16f,
                        p[1].asFloat / 16f,
                        p[2].asFloat / 16f
                    )
                },
                obj["faces"].asJsonArray.map { face ->
                    face.asJsonArray.map { corner ->
                        val c = corner.asJsonArray
                        intArrayOf(c[0].asInt, c[1].asInt)
                    }
                },
                obj["uvs"].asJsonArray.map { uv ->
                    val u = uv.asJsonArray
                    floatArrayOf(u[0].asFloat, u[1].asFloat)
                }
            )
        }
        // Any count other than 21 throws IllegalStateException and fails the reload.
        check(meshes.size == 21)
        // Cached gauge vertices were built from the old meshes, so they are discarded.
        displays.clear()
    }

    fun capture(s: SentryHellpodEntity, instance: VehicleModelInstance, pose: PoseStack) {
        // Skipping the shadow pass keeps the cache to poses from the main render only.
        if (ShaderPackCompat.shadowPass() || s.isWreck || s.phase == AbstractHellpodEntity.Phase.SPENT) return
        syncWorld()
        // With no barrel bone nothing is cached, and the old display ages out after 150 ms.
        val bone = instance.getIndex("barrel").takeIf { it >= 0 } ?: return
        val part = instance.getGlobalTransform(bone)
        val pt = pose.last().pose()
        val camera = Minecraft.getInstance().gameRenderer.mainCamera.position
        val litSegments = if (s.phase == AbstractHellpodEntity.Phase.ACTIVE)
            // A heat of 250 fills all 20 segments. For example, heat 130 gives 130/250*20 = 10.4,
            // which rounds up to 11, so segments 0 to 10 are lit. Outside ACTIVE only the backing
            // shows.
            ceil(s.laserHeat / LaserClock.MAX_HEAT * 20).toInt().coerceIn(0, 20) else 0
        val data = ArrayList<Float>()
        for (mesh in meshes) {
            if (mesh.segment >= litSegments) continue
            val points = mesh.points.map { raw ->
                val p = Vector3f(raw); part.transformPosition(p); pt.transformPosition(p)
                Vec3(p.x.toDouble(), p.y.toDouble(), p.z.toDouble()).add(camera)
            }
            val color = if (mesh.segment < 0) floatArrayOf(0.017f, 0.024f, 0.028f) else floatArrayOf(1f, 1f, 1f)
            for (face in mesh.faces) for (corner in face) {
                // The face normal comes from the face's first three points and is recomputed for
                // each corner.
                var n = points[face[1][0]].subtract(points[face[0][0]])
                    .cross(points[face[2][0]].subtract(points[face[0][0]])).normalize()
                // Flips the normal toward the camera, so the offset below always points at the
                // viewer.
                if (n.dot(camera.subtract(points[face[0][0]])) < 0) n = n.scale(-1.0)
                // Lit segments are pushed out further than the backing so they sit in front of it,
                // and both sit off the model surface.
                val p = points[corner[0]].add(n.scale(if (mesh.segment < 0) 0.0006 else 0.0016))
                // Mode is 2 for backing and 3 for segments, and alpha is always 1.
                data += listOf(p.x.toFloat(), p.y.toFloat(), p.z.toFloat(), mesh.uvs[corner[1]][0], mesh.uvs[corner[1]][1],
                    if (mesh.segment < 0) 2f else 3f, color[0], color[1], color[2], 1f)
            }
        }
        displays[s] = Display(System.nanoTime(), data.toFloatArray())
    }

    fun overheat(s: SentryHellpodEntity, count: Int) {
        syncWorld()
        val random = s.level().random
        val forward = s.getShootVec("Main", 1f).normalize()
        // Sparks start 0.45 blocks back from the shoot position along the aim.
        val muzzle = s.getShootPos("Main", 1f).subtract(forward.scale(0.45))
        repeat(count) {
            val p = muzzle.add((random.nextDouble() - 0.5) * 0.3, (random.nextDouble() - 0.5) * 0.3, (random.nextDouble() - 0.5) * 0.3)
            // Horizontal speed is within ±0.075 and vertical speed is 0.04 to 0.13 upward.
            val v = Vec3((random.nextDouble() - 0.5) * 0.15, 0.04 + random.nextDouble() * 0.09, (random.nextDouble() - 0.5) * 0.15)
            // Life is 7 to 14 ticks.
            sparks += Spark(p, p, v, 0, 7 + random.nextInt(8)); emittedSparks++
        }
        // Over 600 sparks, the oldest ones at the front are dropped.
        if (sparks.size > 600) sparks.subList(0, sparks.size - 600).clear()
    }

    @SubscribeEvent
    fun advance(e: ClientTickEvent.Post) {
        syncWorld()
        // While paused, sparks freeze, but the level check has already run.
        if (Minecraft.getInstance().isPaused) return
        val iterator = sparks.iterator()
        while (iterator.hasNext()) {
            val s = iterator.next(); s.age++
            if (s.age >= s.life) { iterator.remove(); continue }
            // Applies 0.96 drag and then 0.008 gravity per tick, after saving the old position for
            // interpolation.
            s.previous = s.p; s.p = s.p.add(s.v); s.v = s.v.scale(0.96).add(0.0, -0.008, 0.0)
        }
    }

    fun collect(partial: Float, camera: Vec3, frustum: Frustum): FloatArray {
        syncWorld()
        // With no level, the result is empty.
        val world = world ?: return floatArrayOf()
        val data = ArrayList<Float>()
        val mc = Minecraft.getInstance()
        val rot = Matrix3f().rotation(mc.gameRenderer.mainCamera.rotation())
        // The camera's right and up axes are used for billboards and as fallbacks.
        val right = Vector3f(1f, 0f, 0f).mul(rot); val up = Vector3f(0f, 1f, 0f).mul(rot)
        val vright = Vec3(right.x.toDouble(), right.y.toDouble(), right.z.toDouble())
        val vup = Vec3(up.x.toDouble(), up.y.toDouble(), up.z.toDouble())

        val now = System.nanoTime()
        for ((entity, display) in displays) {
            // Stale displays are skipped but not removed; a gauge older than 150 ms means capture
            // stopped for that sentry.
            if (entity.isRemoved || entity.isWreck || entity.phase == AbstractHellpodEntity.Phase.SPENT || now - display.time > 150_000_000L) continue
            val arr = display.data
            var i = 0
            while (i < arr.size) {
                // Stored vertices are in world space, so collectVertex subtracts this frame's
                // camera.
                collectVertex(camera, data, Vec3(arr[i].toDouble(), arr[i + 1].toDouble(), arr[i + 2].toDouble()), arr[i + 3], arr[i + 4], arr[i + 5], arr[i + 6], arr[i + 7], arr[i + 8], arr[i + 9])
                i += 10
            }
        }

        for (e in world.entitiesForRendering()) {
            if (e !is SentryHellpodEntity || !e.profile.isLaser || e.phase != AbstractHellpodEntity.Phase.ACTIVE || e.laserState != LaserClock.State.FIRING || e.beamLength <= 0f) continue
            val start = LaserSentryClient.beamOrigin(e, partial)
            val aim = e.getShootVec("Main", partial).normalize()
            val end = start.add(aim.scale(e.beamLength.toDouble()))
            // Culls against the beam's box, inflated by 0.3 to cover its width.
            if (!frustum.isVisible(AABB(start, end).inflate(0.3))) continue
            // The side axis is perpendicular to both the beam and the view, so the quad faces the
            // camera. It falls back to camera right when viewed along the beam.
            val side = aim.cross(camera.subtract(start)).normalize().let { if (it.lengthSqr() < 0.01) vright else it }
            // Width is 0.16 with a sine wobble of ±4%.
            val midWidth = 0.16 * (1 + 0.04 * sin((e.tickCount + partial) * 1.7))
            val sideOffset = side.scale(midWidth)
            collectQuad(camera, data, start.subtract(sideOffset), start.add(sideOffset), end.add(sideOffset), end.subtract(sideOffset), 0f, 2.7f, 1.8f, 0.08f, 1f)
            // Only beams shorter than 199 get a square of half-size 0.13 facing the camera at the
            // end, in mode 1.
            if (e.beamLength < 199f) {
                val flareRight = vright.scale(0.13); val flareUp = vup.scale(0.13)
                collectQuad(camera, data, end.subtract(flareRight).subtract(flareUp), end.subtract(flareRight).add(flareUp), end.add(flareRight).add(flareUp), end.add(flareRight).subtract(flareUp), 1f, 2.7f, 1.9f, 0.6f, 0.85f)
            }
        }

        for (s in sparks) {
            // Interpolates between ticks, and skips sparks farther than 96 blocks away.
            val p = s.previous.lerp(s.p, partial.toDouble()); if (p.distanceToSqr(camera) > 96.0 * 96.0) continue
            // The streak trails behind along the velocity, so faster sparks look longer.
            val tail = p.subtract(s.v.scale(0.7))
            val side = s.v.cross(camera.subtract(p)).normalize().let { if (it.lengthSqr() < 0.01) vright else it }.scale(0.025)
            // age was already increased on the last tick, hence age - 1. For example, age 3, life
            // 10 and partial 0.5 give 1 - 2.5/10 = 0.75.
            val a = (1 - (s.age - 1 + partial) / s.life).coerceIn(0f, 1f)
            collectQuad(camera, data, tail.subtract(side), tail.add(side), p.add(side), p.subtract(side), 0f, 3f, 1.5f, 0.22f, a)
        }
        return data.toFloatArray()
    }

    // Each vertex is ten floats: camera-relative x, y, z, then u, v, mode, r, g, b, a.
    private fun collectVertex(
        camera: Vec3, data: ArrayList<Float>, p: Vec3, u: Float, v: Float, mode: Float,
        r: Float, g: Float, b: Float, a: Float
    ) {
        val q = p.subtract(camera)
        data += listOf(q.x.toFloat(), q.y.toFloat(), q.z.toFloat(), u, v, mode, r, g, b, a)
    }

    private fun collectQuad(
        camera: Vec3, data: ArrayList<Float>, a: Vec3, b: Vec3, c: Vec3, d: Vec3,
        mode: Float, r: Float, g: Float, bl: Float, al: Float
    ) {
        // Emits two triangles, a-b-c and a-c-d, with uv corners running from 0,0 to 1,1.
        collectVertex(camera, data, a, 0f, 0f, mode, r, g, bl, al)
        collectVertex(camera, data, b, 0f, 1f, mode, r, g, bl, al)
        collectVertex(camera, data, c, 1f, 1f, mode, r, g, bl, al)
        collectVertex(camera, data, a, 0f, 0f, mode, r, g, bl, al)
        collectVertex(camera, data, c, 1f, 1f, mode, r, g, bl, al)
        collectVertex(camera, data, d, 1f, 0f, mode, r, g, bl, al)
    }
}
