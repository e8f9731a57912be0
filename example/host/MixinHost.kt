/*
 * The loader's mixin part for the example, used when the gun mod is present: a service for the
 * served mixin library (sponge-mixin) and a class loader that defines the project's own classes
 * (the mod, the stand-ins, the host) itself and passes each through the mixin transformer, so the
 * mod's mixins (sbw_helldiver.mixins.json) change the gun mod stand-in's classes as the game's
 * loader would. Classes from jars (Kotlin, the event bus, LWJGL, the mixin library) stay shared.
 */
package host

import java.io.InputStream
import java.net.URL
import java.security.CodeSource
import java.security.ProtectionDomain
import java.security.cert.Certificate
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.MixinBootstrap
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.launch.platform.container.IContainerHandle
import org.spongepowered.asm.logging.LoggerAdapterConsole
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.Mixins
import org.spongepowered.asm.mixin.transformer.IMixinTransformer
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory
import org.spongepowered.asm.service.IClassBytecodeProvider
import org.spongepowered.asm.service.IClassProvider
import org.spongepowered.asm.service.IGlobalPropertyService
import org.spongepowered.asm.service.IMixinInternal
import org.spongepowered.asm.service.IMixinService
import org.spongepowered.asm.service.IPropertyKey
import org.spongepowered.asm.util.ReEntranceLock

/** The mixin service: the game side is the client (an integrated server runs beside it), class bytes come from the class path. */
class MixinHost : IMixinService, IClassProvider, IClassBytecodeProvider {
    private val lock = ReEntranceLock(1)

    override fun getName() = "sbw_helldiver example host"
    override fun isValid() = true
    override fun prepare() {}
    override fun getInitialPhase(): MixinEnvironment.Phase = MixinEnvironment.Phase.PREINIT
    override fun offer(internal: IMixinInternal) { if (internal is IMixinTransformerFactory) factory = internal }
    override fun init() {}
    override fun beginPhase() {}
    override fun checkEnv(bootSource: Any?) {}
    override fun getReEntranceLock() = lock
    override fun getClassProvider() = this
    override fun getBytecodeProvider() = this
    override fun getTransformerProvider() = null
    override fun getClassTracker() = null
    override fun getAuditTrail() = null
    override fun getPlatformAgents(): Collection<String> = emptyList()
    override fun getPrimaryContainer(): IContainerHandle = ContainerHandleVirtual(name)
    override fun getMixinContainers(): Collection<IContainerHandle> = emptyList()
    override fun getResourceAsStream(name: String): InputStream? = shared.getResourceAsStream(name)
    override fun getSideName() = "CLIENT"
    override fun getMinCompatibilityLevel() = MixinEnvironment.CompatibilityLevel.JAVA_8
    override fun getMaxCompatibilityLevel() = MixinEnvironment.CompatibilityLevel.JAVA_17
    override fun getLogger(name: String) = LoggerAdapterConsole(name)

    override fun getClassPath() = emptyArray<URL>()
    override fun findClass(name: String): Class<*> = Class.forName(name, true, loader)
    override fun findClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, loader)
    override fun findAgentClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, shared)

    override fun getClassNode(name: String) = getClassNode(name, true)
    override fun getClassNode(name: String, runTransformers: Boolean) = getClassNode(name, runTransformers, 0)
    override fun getClassNode(name: String, runTransformers: Boolean, readerFlags: Int): ClassNode {
        val bytes = getResourceAsStream(name.replace('.', '/') + ".class")?.use { it.readBytes() } ?: throw ClassNotFoundException(name)
        return ClassNode().also { ClassReader(bytes).accept(it, readerFlags) }
    }

    /** The mixin library's global properties, kept in a map. */
    class Properties : IGlobalPropertyService {
        private data class Key(val name: String) : IPropertyKey
        private val values = HashMap<IPropertyKey, Any?>()

        override fun resolveKey(name: String): IPropertyKey = Key(name)
        @Suppress("UNCHECKED_CAST")
        override fun <T> getProperty(key: IPropertyKey): T? = values[key] as T?
        override fun setProperty(key: IPropertyKey, value: Any?) { values[key] = value }
        @Suppress("UNCHECKED_CAST")
        override fun <T> getProperty(key: IPropertyKey, defaultValue: T): T = (values[key] as T?) ?: defaultValue
        override fun getPropertyString(key: IPropertyKey, defaultValue: String): String = values[key]?.toString() ?: defaultValue
    }

    /** Defines the classes found in the class path's folders itself, through the mixin transformer; jars stay with the parent. */
    class TransformingLoader(private val transformer: IMixinTransformer) : ClassLoader("sbw_helldiver-mixin", shared) {
        private val domains = HashMap<String, ProtectionDomain>()

        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name)?.let { return it }
            val path = name.replace('.', '/') + ".class"
            val url = shared.getResource(path)
            if (url == null || url.protocol != "file" || name.startsWith(MixinHost::class.java.name)) return super.loadClass(name, resolve)
            val bytes = transformer.transformClassBytes(name, name, url.readBytes())
            val root = url.toString().removeSuffix(path)
            val domain = domains.getOrPut(root) { ProtectionDomain(CodeSource(URL(root), null as Array<Certificate>?), null, this, null) }
            defineClass(name, bytes, 0, bytes.size, domain)
        }
    }

    companion object {
        private val shared: ClassLoader = MixinHost::class.java.classLoader
        private var factory: IMixinTransformerFactory? = null

        /** The loader with the mod's mixins applied, set up once per JVM: the mixin library starts, reads the mod's mixin config and enters its default phase. */
        val loader: ClassLoader by lazy {
            System.setProperty("mixin.service", MixinHost::class.java.name)
            MixinBootstrap.init()
            Mixins.addConfiguration("sbw_helldiver.mixins.json")
            // The game's loader moves the library to its default phase once the configs are in; the call is the library's own, not public.
            MixinEnvironment::class.java.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase::class.java).apply { isAccessible = true }
                .invoke(null, MixinEnvironment.Phase.DEFAULT)
            TransformingLoader(checkNotNull(factory) { "The mixin library offered no transformer" }.createTransformer())
        }
    }
}
