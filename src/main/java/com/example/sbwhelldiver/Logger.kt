/*
 * The mod's shared logger, named after the calling class by LogUtils.
 */
package com.example.sbwhelldiver

import com.mojang.logging.LogUtils
import org.slf4j.Logger

val LOGGER: Logger = LogUtils.getLogger()
