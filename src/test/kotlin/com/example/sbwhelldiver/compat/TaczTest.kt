/*
 * Checks the compatibility layer for the TACZ gun mod both with and without the mod present. Most
 * scenarios live in TaczWorld and are run reflectively inside MixinHost.loader, where the mod's
 * classes and this mod's mixins are available. Only the first test runs in the ordinary test
 * loader, to show that nothing registers when the gun mod is absent.
 */
package com.example.sbwhelldiver.compat

import com.tacz.guns.api.event.common.GunShootEvent
import host.Host
import host.MixinHost
import java.lang.reflect.InvocationTargetException
import net.neoforged.neoforge.common.NeoForge
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class TaczTest {
    /** Runs a scenario of TaczWorld inside the mixin loader, where the gun mod is present and the mod's mixins are applied. */
    private fun withTacz(scenario: String) {
        try {
            // Loading TaczWorld by name through the mixin loader makes it, and every class it
            // refers to, resolve there; invoke(null) works because each scenario is a @JvmStatic
            // method on an object.
            Class.forName(TaczWorld::class.java.name, true, MixinHost.loader).getMethod(scenario).invoke(null)
        } catch (e: InvocationTargetException) {
            // Rethrows the scenario's own exception, so an assertion failure inside the mixin
            // loader is reported as itself and not as a reflection wrapper.
            throw e.cause!!
        }
    }

    @Test
    fun `without the gun mod nothing of the compat registers`() = Host().use { host ->
        TaczWorld.mount(host)
        // Even with the player mounted, no listener cancels the shot event, which shows that no
        // handler is on the bus in this loader.
        assertFalse(NeoForge.EVENT_BUS.post(GunShootEvent(host.player)).isCanceled)
    }

    @Test
    fun `with the gun mod a shot while riding is cancelled and one on foot flies`() = withTacz("fireWhileRiding")

    @Test
    fun `a bullet into a shield is absorbed at the dome and charged to it`() = withTacz("bulletIntoShield")

    @Test
    fun `a structure stops a piercing bullet and never takes a headshot`() = withTacz("structureHit")

    @Test
    fun `the gun mod's camera recoil is left out while mounted`() = withTacz("camera")

    @Test
    fun `the gun mod's crosshair is hidden while mounted`() = withTacz("crosshair")

    @Test
    fun `gun input is not in game while mounted`() = withTacz("input")
}
