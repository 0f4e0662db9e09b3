/*
 * Fabric client entry point that only logs a message when the mod loads.
 */
package com.example.cobblemonfilter

import net.fabricmc.api.ClientModInitializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AdvancedFilterMod : ClientModInitializer {
    private val logger: Logger = LoggerFactory.getLogger("cobblemonfilter")
    /**
     * Fabric calls this at client startup; nothing is registered here.
     */
    override fun onInitializeClient() {
        logger.info("Advanced Cobblemon PC Filter Loaded!")
    }
}
