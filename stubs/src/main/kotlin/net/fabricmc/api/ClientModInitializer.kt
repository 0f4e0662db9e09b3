// Stand-in for Fabric Loader's client entrypoint interface: LoaderAgent calls it once the mixins are set up.
package net.fabricmc.api

interface ClientModInitializer {
    fun onInitializeClient()
}
