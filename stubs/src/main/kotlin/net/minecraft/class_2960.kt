// Stand-in for Minecraft's resource identifier, under the name the game gives it at run time.
package net.minecraft

@Suppress("ClassName")
class class_2960(val namespace: String, private val path: String) {
    /** The path, e.g. "poke_ball" of "cobblemon:poke_ball". */
    fun method_12832() = path
}
