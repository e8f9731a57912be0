/*
 * Asks a loaded shader-pack mod (the Iris API, also used by Oculus) whether a pack is in use and
 * whether the shadow pass is being drawn. Without such a mod both answers are false.
 */
package com.example.sbwhelldiver.client

object ShaderPackCompat {
    private val api: Any? by lazy {
        try {
            Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("getInstance").invoke(null)
        } catch (absent: ReflectiveOperationException) {
            null
        } catch (absent: LinkageError) {
            null
        }
    }

    private fun ask(method: String): Boolean = api?.let {
        try { it.javaClass.getMethod(method).invoke(it) as? Boolean } catch (failed: ReflectiveOperationException) { null }
    } ?: false

    fun active(): Boolean = ask("isShaderPackInUse")

    fun shadowPass(): Boolean = ask("isRenderingShadowPass")
}
