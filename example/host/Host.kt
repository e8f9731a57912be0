/*
 * The host's part for the example, on the stand-ins: loads the mod once per JVM through the loader
 * stand-in (registries, capabilities, payloads, configs), then runs an integrated server with a
 * flat overworld, one operator player standing on it and that player's client (client level, local
 * player, in-process network). Each tick runs the server, mirrors the server's entities into the
 * client level as the entity packets would, then runs the client and has it draw a frame. The
 * client's window is a hidden GLFW window on the X display (or on GLFW's null platform where there
 * is none), so the mouse word presses its buttons through the X server, with an OpenGL context and
 * main render target where the machine has one. Lines are the operator's commands; a few words are
 * the host's own (see HELP).
 */
package host

import com.example.sbwhelldiver.Mod
import com.example.sbwhelldiver.client.FieldVolumeRenderer
import com.example.sbwhelldiver.entity.EmplacementAimMath
import com.example.sbwhelldiver.network.BeaconNetwork
import com.mojang.brigadier.StringReader
import com.tacz.guns.StandInGun
import com.tacz.guns.client.event.CameraSetupEvent
import com.tacz.guns.client.event.RenderCrosshairEvent
import com.tacz.guns.entity.EntityKineticBullet
import com.tacz.guns.util.InputExtraCheck
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.coordinates.Vec3Argument
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.projectile.AbstractArrow
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.ModContainer
import net.neoforged.fml.ModList
import net.neoforged.fml.config.ModConfig
import net.neoforged.fml.loading.StandInLoader
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.lwjgl.glfw.GLFW.*
import org.lwjgl.glfw.GLFWNativeX11
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL33C.*
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.linux.X11
import org.lwjgl.system.linux.XEvent
import kotlin.math.ceil

/** The host's hostile mob (minecraft:zombie here): it stands where it is put, for the mod's weapons to shoot at. */
class HostileMob(type: EntityType<HostileMob>, level: Level) : LivingEntity(type, level), Enemy

/**
 * The host's arrow (minecraft:arrow), shot by the `shoot` word: it flies by its motion, falling 0.05
 * a tick; the first living entity on its way takes its base damage times its speed, and a block ends it.
 */
class HostArrow(type: EntityType<HostArrow>, level: Level) : AbstractArrow(type, level) {
    override fun tick() {
        super.tick()
        if (level().isClientSide) return
        val from = position()
        val block = level().clip(ClipContext(from, from.add(deltaMovement), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
        val to = block.location
        val hit = level().getEntities(this, AABB(from, to).inflate(0.3)) { it is LivingEntity && it.isAlive && it != owner }
            .filter { it.boundingBox.inflate(0.3).clip(from, to).isPresent }.minByOrNull { it.distanceToSqr(from) }
        if (hit != null) hit.hurt(level().damageSources().mobProjectile(this, owner as? LivingEntity), ceil(baseDamage * deltaMovement.length()).toFloat())
        if (hit != null || block.type != HitResult.Type.MISS || tickCount > 200) return discard()
        setPos(to)
        deltaMovement = deltaMovement.add(0.0, -0.05, 0.0)
    }
}

class Host(operatorName: String = "Dev") : AutoCloseable {
    val server = MinecraftServer()
    private val commands: Commands
    private val serverConfig = linkedMapOf<String, Any>()
    val player: ServerPlayer
    val client: Minecraft = Minecraft.getInstance()
    /** The client's keys by the last part of their name (forward, sneak, attack, mark, ...), pressed and released by the `key` word. */
    val keys get() = client.options.keyMappings.associateBy { it.name.substringAfterLast('.') }
    /** What the last dispatcher command returned (0 when it failed). */
    var lastResult = 0
        private set

    init {
        ServerLifecycleHooks.handleServerAboutToStart(server)
        StandInLoader.loadConfig(container, ModConfig.Type.SERVER, serverConfig)
        commands = Commands()
        val level = server.overworld()
        player = ServerPlayer(level, operatorName)
        player.moveTo(0.5, Level.GROUND_Y.toDouble(), 0.5, 0f, 0f)
        client.window.setupStandIn(window, WIDTH, HEIGHT, 2.0)
        client.mouseHandler.grabMouse()
        val clientLevel = ClientLevel()
        client.level = clientLevel
        client.player = LocalPlayer(clientLevel)
        PacketDistributor.connectStandIn(player)
        server.playerList.placeNewPlayerStandIn(player)
        mirror()
    }

    /** A source for a command: an online player (operators have level 4, others 0) or, for null, the server console. */
    fun source(who: ServerPlayer?): CommandSourceStack =
        if (who == null) CommandSourceStack(server, server.overworld(), Vec3.ZERO, null, 4)
        else CommandSourceStack(server, who.serverLevel(), who.position(), who, if (who === player) 4 else 0)

    /** Runs one line as the operator: a host word, or a command of the dispatcher. Returns what a command sent back. */
    fun run(line: String) = run(line.trim(), player)

    private fun run(line: String, who: ServerPlayer?): List<CommandSourceStack.Sent> {
        if (line.startsWith("#")) return emptyList()
        val (word, rest) = headAndRest(line)
        when (word) {
            "" -> {}
            "help" -> println(HELP)
            "tick" -> tick(rest.toIntOrNull() ?: 1)
            "list", "entities" -> entities().forEach(::println)
            "frame" -> frameReport().forEach(::println)
            "summon" -> summon(rest, who)
            "spawn" -> summon("minecraft:zombie $rest", who)
            "join" -> join(rest)
            "key" -> {
                val (name, state) = headAndRest(rest)
                val key = keys[name] ?: return emptyList<CommandSourceStack.Sent>().also { println("Unknown key $name (${keys.keys.joinToString()})") }
                // Pressing a released key also counts one click, as the keyboard does.
                val down = state != "up"
                if (down && !key.isDown) key.clickStandIn()
                key.setDown(down)
            }
            "look" -> look(rest)
            "shoot" -> shoot(rest, who)
            "fire" -> fire(who ?: player)
            "mouse" -> {
                val (name, state) = headAndRest(rest)
                val button = when (name) { "left" -> GLFW_MOUSE_BUTTON_LEFT; "right" -> GLFW_MOUSE_BUTTON_RIGHT; else -> return emptyList<CommandSourceStack.Sent>().also { println("Unknown button $name (left, right)") } }
                mouse(button, state != "up")
            }
            "as" -> {
                val (name, command) = headAndRest(rest)
                if (name == "console") return run(command, null)
                return server.playerList.players.firstOrNull { it.name.string == name }?.let { run(command, it) } ?: emptyList<CommandSourceStack.Sent>().also { println("No player $name") }
            }
            "config" -> {
                val (path, value) = headAndRest(rest)
                serverConfig[path] = value.toBooleanStrictOrNull() ?: value.toIntOrNull() ?: value.toDoubleOrNull() ?: value
                StandInLoader.loadConfig(container, ModConfig.Type.SERVER, serverConfig)
                println("Server config $path = $value")
            }
            else -> {
                val source = source(who)
                lastResult = commands.performPrefixedCommand(source, line)
                if (lastResult > 0) println("[result] $lastResult")
                return source.messages
            }
        }
        return emptyList()
    }

    private fun summon(args: String, who: ServerPlayer?) {
        val (id, position) = headAndRest(args)
        val type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id))
        if (type == null) return println("Unknown entity $id")
        val source = source(who)
        val at = if (position.isEmpty()) source.position
        else runCatching { Vec3Argument.vec3().parse(StringReader(position)).getPosition(source) }.getOrElse { return println("Bad position $position") }
        val entity = type.create(source.level)
        entity.moveTo(at.x, at.y, at.z, 0f, 0f)
        source.level.addFreshEntity(entity)
        println("Summoned ${entity.id} ${BuiltInRegistries.ENTITY_TYPE.getKey(type)}")
    }

    /** Shoots arrows (speed 3) from a point at an entity's centre: `shoot <x y z> <entity id> [count]`. */
    private fun shoot(args: String, who: ServerPlayer?) {
        val source = source(who)
        val reader = StringReader(args)
        val from = runCatching { Vec3Argument.vec3().parse(reader).getPosition(source) }.getOrElse { return println("Bad position $args") }
        val (id, count) = headAndRest(reader.remaining.trim())
        val target = source.level.getEntity(id.toIntOrNull() ?: -1) ?: return println("No entity $id")
        val n = count.toIntOrNull() ?: 1
        repeat(n) {
            val arrow = HostArrow(arrowType, source.level)
            arrow.setPos(from)
            val aim = target.boundingBox.center.subtract(from)
            arrow.shoot(aim.x, aim.y, aim.z, 3f, 0f)
            source.level.addFreshEntity(arrow)
        }
        println("Shot $n at $id")
    }

    /**
     * Pulls the trigger of the TACZ gun the player holds: the client's gun key counts only in game
     * (InputExtraCheck), then the gun fires on the server unless an event cancels the shot.
     */
    private fun fire(shooter: ServerPlayer) {
        if (!taczPresent) return println("The gun mod is not present (start with tacz)")
        if (!InputExtraCheck.isInGame()) return println("[tacz] not in game: the trigger does nothing")
        val bullet = StandInGun.shoot(shooter, bulletType) ?: return println("[tacz] the shot was cancelled")
        println("[tacz] fired bullet ${bullet.id}")
    }

    /** Turns the operator to face an entity's centre; the client's player follows through the mirror. */
    private fun look(id: String) {
        val target = player.serverLevel().getEntity(id.toIntOrNull() ?: -1) ?: return println("No entity $id")
        val angles = EmplacementAimMath.angles(target.boundingBox.center.subtract(player.eyePosition))
        player.yRot = angles.x
        player.xRot = angles.y
    }

    /** Presses or releases a mouse button of the client's window: the X server gets the button event and GLFW takes it in when it polls. */
    private fun mouse(button: Int, down: Boolean) {
        if (glfwGetPlatform() != GLFW_PLATFORM_X11) return println("No display: the mouse buttons stay released (start under xvfb-run)")
        val display = GLFWNativeX11.glfwGetX11Display()
        val xWindow = GLFWNativeX11.glfwGetX11Window(window)
        MemoryStack.stackPush().use { stack ->
            val event = XEvent.calloc(stack)
            event.xbutton().type(if (down) X11.ButtonPress else X11.ButtonRelease).display(display).window(xWindow)
                .button(if (button == GLFW_MOUSE_BUTTON_LEFT) X11.Button1 else X11.Button3).same_screen(true)
            X11.XSendEvent(display, xWindow, false, (if (down) X11.ButtonPressMask else X11.ButtonReleaseMask).toLong(), event)
        }
        repeat(200) {
            glfwPollEvents()
            if ((glfwGetMouseButton(window, button) == GLFW_PRESS) == down) return
            Thread.sleep(5)
        }
    }

    /** The first word of a line and the rest after it ("" when there is none). */
    private fun headAndRest(line: String) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }

    /** Logs in another player (not an operator, no client of its own) beside the operator. */
    fun join(name: String): ServerPlayer {
        val other = ServerPlayer(server.overworld(), name)
        other.moveTo(player.x + 2, player.y, player.z, 0f, 0f)
        server.playerList.placeNewPlayerStandIn(other)
        println("$name joined")
        return other
    }

    /** n ticks: the server, the entity mirror, the client, then one frame of the client. */
    fun tick(n: Int = 1) = repeat(n) {
        server.tickStandIn()
        mirror()
        client.tickStandIn()
        frame()
    }

    /** One frame of the client at the end of the tick, into its main render target (cleared to the sky) when there is a GL context. */
    private fun frame() {
        val target = client.mainRenderTarget
        if (target.frameBufferId != 0) {
            glBindFramebuffer(GL_FRAMEBUFFER, target.frameBufferId)
            glViewport(0, 0, target.width, target.height)
            glClearColor(0.5f, 0.7f, 1f, 1f)
            glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT or GL_STENCIL_BUFFER_BIT)
        }
        client.renderFrameStandIn(1f)
    }

    /** What the last frame showed: the camera, the HUD, the particles drawn and the mod's volume renderer's counters. */
    fun frameReport(): List<String> {
        val f = client.lastFrameStandIn ?: return listOf("No frame yet")
        return listOf(
            "[frame] camera yaw %.2f pitch %.2f roll %.2f fov %.1f (view yaw %.2f pitch %.2f) hand ${if (f.hand) "shown" else "hidden"}"
                .format(f.yaw, f.pitch, f.roll, f.fov, client.player!!.yRot, client.player!!.xRot),
            "[frame] hud layers ${f.layers.joinToString { it.path }}; text ${f.text}; ${f.fills} fills",
            "[frame] particles ${f.particles}",
            "[frame] volume ${FieldVolumeRenderer.diagnostics()}",
        )
    }

    /** One line per server entity: id, type, position, health, vehicle and the entity's saved state. */
    fun entities(): List<String> = server.allLevels.flatMap { it.allEntities }.map { e ->
        val state = e.saveWithoutId(CompoundTag()).also { tag -> listOf("X", "Y", "Z", "YRot", "XRot", "UUID").forEach(tag::remove) }
        val health = (e as? LivingEntity)?.let { " health %.1f/%.1f".format(it.health, it.maxHealth) } ?: ""
        val riding = e.vehicle?.let { " riding ${it.id}" } ?: ""
        "${e.id} ${BuiltInRegistries.ENTITY_TYPE.getKey(e.type) ?: "minecraft:player"} at %.2f %.2f %.2f$health$riding $state".format(e.x, e.y, e.z)
    }

    // The client level follows the player's level: new entities appear with the server's id, data,
    // position and vehicle; entities the server dropped leave.
    private fun mirror() {
        val clientLevel = client.level ?: return
        val serverEntities = player.serverLevel().allEntities.toList()
        for (e in serverEntities) {
            // Other players would need a remote-player body; the client here only shows its own.
            if (e is ServerPlayer && e !== player) continue
            val c = clientLevel.getEntity(e.id) ?: (if (e === player) client.player!! else e.type.create(clientLevel)).also {
                it.id = e.id
                it.setUUID(e.uuid)
                it.moveTo(e.x, e.y, e.z, e.yRot, e.xRot)
                clientLevel.addFreshEntity(it)
            }
            c.entityData.copyFromStandIn(e.entityData)
            c.lerpTo(e.x, e.y, e.z, e.yRot, e.xRot, 3)
            c.deltaMovement = e.deltaMovement
            if (c is LivingEntity && e is LivingEntity) c.health = e.health
        }
        for (e in serverEntities) {
            val c = clientLevel.getEntity(e.id) ?: continue
            if (c.vehicle?.id == e.vehicle?.id) continue
            c.stopRiding()
            e.vehicle?.let { clientLevel.getEntity(it.id) }?.let { c.startRiding(it, true) }
        }
        val ids = serverEntities.mapTo(HashSet()) { it.id }
        clientLevel.allEntities.filter { it.id !in ids }.forEach { it.discard(); clientLevel.removeEntityStandIn(it) }
    }

    /** Stops the server: the client logs out, then ServerStoppedEvent. */
    override fun close() {
        client.player?.let { NeoForge.EVENT_BUS.post(ClientPlayerNetworkEvent.LoggingOut(it)) }
        client.level = null
        client.player = null
        PacketDistributor.connectStandIn(null)
        ServerLifecycleHooks.handleServerStopped(server)
    }

    companion object {
        /** The client window's size in pixels, and its main render target's. */
        const val WIDTH = 854
        const val HEIGHT = 480
        const val HELP = """Commands run as the operator: helldivers ... (the mod's command tree), and the host's own:
  summon <entity> [x y z]   spawn [x y z] (a hostile mob)   tick [n]   entities | list
  join <name>   as <player|console> <command>   config <path> <value> (server config)
  key <forward|back|left|right|sneak|attack|use|mark> [down|up] (presses or releases a key of the client)
  mouse <left|right> [down|up] (presses or releases a mouse button of the client's window)
  look <entity id> (turns the operator to face it)   shoot <x y z> <entity id> [count] (arrows at it)
  fire (the operator's TACZ gun, when started with tacz)   frame (what the client's last frame showed)   help   quit"""

        /**
         * The client's window, made once and hidden: on the X display when DISPLAY names one, else on
         * GLFW's null platform. It has an OpenGL 3.3 core context where the machine gives one (Mesa
         * under Xvfb), current on this thread, with the main render target (colour and depth
         * textures) for the client's frames; else it has no context and nothing is drawn through GL.
         */
        val window: Long by lazy {
            val x11 = System.getenv("DISPLAY") != null
            glfwInitHint(GLFW_PLATFORM, if (x11) GLFW_PLATFORM_X11 else GLFW_PLATFORM_NULL)
            if (!glfwInit()) {
                glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_NULL)
                check(glfwInit()) { "GLFW does not start" }
            }
            if (glfwGetPlatform() != GLFW_PLATFORM_X11) println("No display: the client's window has no mouse (start under xvfb-run for the mouse word)")
            glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE)
            glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3)
            glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3)
            glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE)
            glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE)
            val withGl = glfwCreateWindow(WIDTH, HEIGHT, "sbw_helldiver", 0, 0)
            if (withGl != 0L) return@lazy withGl.also { glfwMakeContextCurrent(it); GL.createCapabilities(); mainTarget() }
            println("No OpenGL context on this machine: the client's frames draw nothing through GL (start under xvfb-run with Mesa)")
            glfwDefaultWindowHints()
            glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE)
            glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API)
            glfwCreateWindow(WIDTH, HEIGHT, "sbw_helldiver", 0, 0)
        }

        /** The main render target the client's frames draw into: a framebuffer with an RGBA colour and a depth-stencil texture. */
        private fun mainTarget() {
            fun texture(format: Int, layout: Int, type: Int) = glGenTextures().also {
                glBindTexture(GL_TEXTURE_2D, it)
                glTexImage2D(GL_TEXTURE_2D, 0, format, WIDTH, HEIGHT, 0, layout, type, null as java.nio.ByteBuffer?)
            }
            val framebuffer = glGenFramebuffers()
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffer)
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture(GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE), 0)
            val depth = texture(GL_DEPTH24_STENCIL8, GL_DEPTH_STENCIL, GL_UNSIGNED_INT_24_8)
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_STENCIL_ATTACHMENT, GL_TEXTURE_2D, depth, 0)
            check(glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) { "Incomplete main render target" }
            Minecraft.getInstance().mainRenderTarget.setupStandIn(WIDTH, HEIGHT, framebuffer, depth)
        }

        /** Whether the gun mod TACZ is present: the program runs in the mixin loader (started with `tacz`). */
        val taczPresent = Host::class.java.classLoader is MixinHost.TransformingLoader
        val bulletType: EntityType<EntityKineticBullet> = EntityType.Builder.of(::EntityKineticBullet, MobCategory.MISC).sized(0.125f, 0.125f).build("bullet")
        val arrowType: EntityType<HostArrow> = EntityType.Builder.of(::HostArrow, MobCategory.MISC).sized(0.5f, 0.5f).build("arrow")

        /** The mod, loaded on the client side (an integrated server) before the first Host starts. */
        val container: ModContainer by lazy {
            // The event bus logs through log4j; its simple logger stands in for the game's logging setup.
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory")
            val type = EntityType.Builder.of(::HostileMob, MobCategory.MONSTER).sized(0.6f, 1.95f).build("zombie")
            Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("zombie"), type)
            Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("arrow"), arrowType)
            PacketDistributor.clientReceivedStandIn = java.util.function.Consumer { p -> println("[client] received ${p.type().id()} ${(p as? BeaconNetwork.Payload)?.message ?: p}") }
            if (taczPresent) {
                ModList.get().setLoaded("tacz", true)
                Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tacz", "bullet"), bulletType)
                // The gun mod's client handlers, on the game bus as its loader would put them.
                NeoForge.EVENT_BUS.register(CameraSetupEvent::class.java)
                NeoForge.EVENT_BUS.register(RenderCrosshairEvent::class.java)
            }
            StandInLoader.load(Mod::class.java, Dist.CLIENT)
        }
    }
}
