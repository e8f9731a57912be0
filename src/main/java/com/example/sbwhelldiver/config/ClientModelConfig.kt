/*
 * The client config. The mod reads no client setting yet, so the spec is empty and only gives
 * the client its own config file.
 */
package com.example.sbwhelldiver.config

import net.neoforged.neoforge.common.ModConfigSpec

object ClientModelConfig {
    val SPEC: ModConfigSpec = ModConfigSpec.Builder().build()
}
