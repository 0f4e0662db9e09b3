// Stand-in for Fabric Loader, as a Java agent: reads each fabric.mod.json on the class path, applies the
// mixin configs it names through the real Mixin library, then calls its client entrypoints.
package net.fabricmc.loader

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.api.ClientModInitializer
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.MixinBootstrap
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.logging.LoggerAdapterJava
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.MixinEnvironment.Phase
import org.spongepowered.asm.mixin.Mixins
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory
import org.spongepowered.asm.service.IClassBytecodeProvider
import org.spongepowered.asm.service.IGlobalPropertyService
import org.spongepowered.asm.service.IPropertyKey
import org.spongepowered.asm.service.MixinService
import org.spongepowered.asm.service.MixinServiceAbstract
import org.spongepowered.asm.util.IConsumer
import java.lang.instrument.ClassFileTransformer
import java.lang.instrument.Instrumentation
import java.security.ProtectionDomain

object LoaderAgent {
    @JvmStatic
    fun premain(args: String?, instrumentation: Instrumentation) {
        val mods = ClassLoader.getSystemResources("fabric.mod.json").toList()
            .map { url -> url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject } }
        System.setProperty("mixin.service", AgentMixinService::class.java.name)
        MixinBootstrap.init()
        // Fabric Loader also accepts a mixin entry as an object with config and environment
        // fields; here each entry must be a plain string, as asString on an object throws.
        mods.forEach { mod -> mod.strings("mixins").forEach { Mixins.addConfiguration(it) } }
        val service = MixinService.getService() as AgentMixinService
        service.phaseConsumer.accept(Phase.DEFAULT)
        val transformer = service.transformerFactory().createTransformer()
        instrumentation.addTransformer(object : ClassFileTransformer {
            override fun transform(loader: ClassLoader?, name: String?, type: Class<*>?, domain: ProtectionDomain?, bytes: ByteArray): ByteArray? = try {
                val className = name?.replace('/', '.')
                transformer.transformClassBytes(className, className, bytes).takeIf { it !== bytes }
            } catch (t: Throwable) {
                t.printStackTrace()
                null
            }
        })
        // Only client entrypoints run here; Fabric Loader runs the main entrypoints before the
        // client ones, and also accepts entrypoint entries given as objects with a value field,
        // which asString rejects here.
        mods.forEach { mod ->
            (mod.getAsJsonObject("entrypoints")?.strings("client") ?: emptyList()).forEach {
                (Class.forName(it).getDeclaredConstructor().newInstance() as ClientModInitializer).onInitializeClient()
            }
        }
    }

    private fun JsonObject.strings(key: String) = getAsJsonArray(key)?.map { it.asString } ?: emptyList()
}

/** Mixin's view of this loader: classes and resources come from the system class loader. */
class AgentMixinService : MixinServiceAbstract(), IClassBytecodeProvider {
    lateinit var phaseConsumer: IConsumer<Phase>

    fun transformerFactory(): IMixinTransformerFactory = getInternal(IMixinTransformerFactory::class.java)

    override fun getName() = "LoaderAgent"
    override fun isValid() = true
    override fun init() {
        // The side is fixed to client, whereas Fabric Loader sets it from the environment it runs
        // in.
        MixinEnvironment.getDefaultEnvironment().side = MixinEnvironment.Side.CLIENT
        super.init()
    }
    override fun wire(phase: Phase, phaseConsumer: IConsumer<Phase>) {
        super.wire(phase, phaseConsumer)
        this.phaseConsumer = phaseConsumer
    }
    override fun createLogger(name: String) = LoggerAdapterJava(name)
    override fun getClassProvider() = null
    override fun getBytecodeProvider() = this
    override fun getTransformerProvider() = null
    override fun getClassTracker() = null
    override fun getAuditTrail() = null
    override fun getPlatformAgents() = emptyList<String>()
    override fun getPrimaryContainer() = ContainerHandleVirtual(name)
    override fun getResourceAsStream(name: String) = ClassLoader.getSystemResourceAsStream(name)

    override fun getClassNode(name: String) = getClassNode(name, true)
    override fun getClassNode(name: String, runTransformers: Boolean) = getClassNode(name, runTransformers, 0)
    override fun getClassNode(name: String, runTransformers: Boolean, readerFlags: Int): ClassNode {
        val bytes = getResourceAsStream(name.replace('.', '/') + ".class")?.use { it.readBytes() } ?: throw ClassNotFoundException(name)
        return ClassNode().also { ClassReader(bytes).accept(it, readerFlags) }
    }
}

/** Mixin's global properties, kept in a map. */
class AgentPropertyService : IGlobalPropertyService {
    private data class Key(val name: String) : IPropertyKey

    private val properties = HashMap<IPropertyKey, Any?>()

    override fun resolveKey(name: String): IPropertyKey = Key(name)
    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey): T = properties[key] as T
    override fun setProperty(key: IPropertyKey, value: Any?) { properties[key] = value }
    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey, defaultValue: T): T = (properties[key] ?: defaultValue) as T
    override fun getPropertyString(key: IPropertyKey, defaultValue: String?) = properties[key]?.toString() ?: defaultValue
}
