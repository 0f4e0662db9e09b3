// Stand-in for Cobblemon's PC search box: a box of five Pokémon, searched with the query given on the command line.
package example

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.api.storage.pc.search.Search
import com.cobblemon.mod.common.pokemon.*
import net.minecraft.class_2960

private fun stats(vararg values: Int) = Stats.values().zip(values.toList()).toTypedArray()
private fun move(name: String, type: String) = Move(MoveTemplate(name, ElementalType(type)))
private fun common(name: String) = CommonAbility(AbilityTemplate(name))
private fun hidden(name: String) = HiddenAbility(AbilityTemplate(name))
private fun ball(path: String) = PokeBall(class_2960("cobblemon", path))

val box = listOf(
    Pokemon(
        Species("bulbasaur"),
        FormData(abilities = listOf(common("overgrow"), hidden("chlorophyll")), baseStats = mapOf(*stats(45, 49, 49, 65, 65, 45)),
            primaryType = ElementalType("grass"), secondaryType = ElementalType("poison")),
        Ability(AbilityTemplate("chlorophyll")),
        Nature("modest", Stats.SPECIAL_ATTACK, Stats.ATTACK),
        ivs = PokemonStats(*stats(31, 31, 31, 31, 31, 31)),
        evs = PokemonStats(Stats.HP to 4, Stats.ATTACK to 252, Stats.SPEED to 252),
        moveSet = MoveSet(listOf(move("vinewhip", "grass"), move("sludgebomb", "poison"), move("tackle", "normal"), null))
    ),
    Pokemon(
        Species("charmander"),
        FormData(abilities = listOf(common("blaze"), hidden("solarpower")), baseStats = mapOf(*stats(39, 52, 43, 60, 50, 65)),
            primaryType = ElementalType("fire")),
        Ability(AbilityTemplate("blaze")),
        Nature("adamant", Stats.ATTACK, Stats.SPECIAL_ATTACK),
        ivs = PokemonStats(*stats(30, 31, 30, 30, 31, 30)),
        evs = PokemonStats(Stats.SPECIAL_ATTACK to 252),
        moveSet = MoveSet(listOf(move("ember", "fire"), move("dragondance", "dragon"))),
        caughtBall = ball("great_ball"),
        marks = setOf("cobblemon:mark_lunchtime"),
        riding = RidingProperties(listOf("driver"))
    ),
    Pokemon(
        Species("vulpix"),
        FormData("alola", listOf(common("snowcloak"), hidden("snowwarning")), primaryType = ElementalType("ice")),
        Ability(AbilityTemplate("snowcloak")),
        moveSet = MoveSet(listOf(move("flail", "normal"), move("blizzard", "ice"))),
        caughtBall = ball("premier_ball"),
        mintedNature = Nature("timid", Stats.SPEED, Stats.ATTACK)
    ),
    Pokemon(
        Species("eevee"),
        FormData(abilities = listOf(common("runaway"), common("adaptability"), hidden("anticipation"))),
        Ability(AbilityTemplate("anticipation")),
        riding = RidingProperties(emptyList()),
        evolutionProxy = EvolutionProxy(listOf("vaporeon"))
    ),
    Pokemon(
        Species("magikarp"),
        FormData(abilities = listOf(common("swiftswim"), hidden("swiftswim")), primaryType = ElementalType("water")),
        Ability(AbilityTemplate("swiftswim"))
    )
)

fun main(args: Array<String>) {
    // The query is the command-line arguments joined by single spaces, and the names of the
    // passing Pokémon are printed. Cobblemon's PC search box instead searches the text typed into
    // its field on the PC screen.
    val query = args.joinToString(" ")
    val search = Search.of(query)
    println("Search.of(\"$query\") passes: " + box.filter { search.passes(it) }.joinToString { it.species.name })
}
