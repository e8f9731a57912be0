/*
 * Builds the tesla tower's lightning as strands: jagged polylines made by midpoint displacement
 * from a seeded random, so the same seed gives the same shape on every frame. bolt joins two
 * world points (attacks add forks), corona sprays short strands around the origin, columnArcs
 * runs strands down the tower, and impactBurst splays strands up from a landing point.
 */
package com.example.sbwhelldiver.client

import java.util.Random
import kotlin.math.sqrt

object TeslaLightning {
    data class Point(val x: Double, val y: Double, val z: Double) {
        operator fun plus(o: Point) = Point(x + o.x, y + o.y, z + o.z)
        operator fun minus(o: Point) = Point(x - o.x, y - o.y, z - o.z)
        operator fun times(s: Double) = Point(x * s, y * s, z * s)
        fun length() = sqrt(x * x + y * y + z * z)
    }

    class Strand(val points: List<Point>, val strength: Double, val width: Double, val tapered: Boolean)

    private val ORIGIN = Point(0.0, 0.0, 0.0)

    fun bolt(from: Point, to: Point, seed: Long, attack: Boolean, intensity: Double): List<Strand> {
        val random = Random(seed)
        val length = (to - from).length()
        val main = jagged(random, from, to, if (attack) 5 else 4, length * 0.12)
        val strands = mutableListOf(Strand(main, intensity, 1.0, false))
        // Forks leave from interior points of the main path and run on for a quarter of its length.
        if (attack) repeat(2 + random.nextInt(3)) {
            val start = main[1 + random.nextInt(main.size - 2)]
            val end = start + direction(random) * (length * (0.15 + random.nextDouble() * 0.2))
            strands += Strand(jagged(random, start, end, 3, length * 0.05), intensity * 0.7, 0.5, true)
        }
        return strands
    }

    /** More and longer strands as the charge progress (0..1) grows. */
    fun corona(seed: Long, progress: Double): List<Strand> {
        val random = Random(seed)
        return List(3 + (progress * 5).toInt()) {
            val end = direction(random) * (0.5 + progress * 1.2 + random.nextDouble() * 0.4)
            Strand(jagged(random, ORIGIN, end, 3, 0.12), 0.6 + progress * 0.4, 0.6, true)
        }
    }

    /** Strands from the origin down the tower column, `height` blocks long. */
    fun columnArcs(seed: Long, height: Double): List<Strand> {
        val random = Random(seed)
        return List(2) {
            val end = Point((random.nextDouble() - 0.5) * 0.5, -height, (random.nextDouble() - 0.5) * 0.5)
            Strand(jagged(random, ORIGIN, end, 4, 0.18), 0.8, 0.7, false)
        }
    }

    /** Short upward-leaning strands splayed around a landing point. */
    fun impactBurst(seed: Long): List<Strand> {
        val random = Random(seed)
        return List(5) {
            val dir = direction(random)
            val end = Point(dir.x, kotlin.math.abs(dir.y) * 0.6 + 0.2, dir.z) * (0.5 + random.nextDouble() * 0.7)
            Strand(jagged(random, ORIGIN, end, 3, 0.1), 0.9, 0.6, true)
        }
    }

    private fun direction(random: Random): Point {
        val p = Point(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
        val l = p.length()
        return if (l < 1.0e-6) Point(0.0, 1.0, 0.0) else p * (1.0 / l)
    }

    /** Splits each segment `depth` times, moving every new midpoint by up to `jitter`, halved per level. */
    private fun jagged(random: Random, from: Point, to: Point, depth: Int, jitter: Double): List<Point> {
        var points = listOf(from, to)
        var offset = jitter
        repeat(depth) {
            points = buildList {
                for (i in 0 until points.lastIndex) {
                    add(points[i])
                    val mid = (points[i] + points[i + 1]) * 0.5
                    add(mid + Point(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5) * (2 * offset))
                }
                add(points.last())
            }
            offset *= 0.5
        }
        return points
    }
}
