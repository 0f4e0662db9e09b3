// Stand-in for Cobblemon's Pokémon model: only what the parser reads.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import net.minecraft.class_2960

class Species(val name: String)
class ElementalType(val name: String)
class AbilityTemplate(val name: String)
class Ability(val template: AbilityTemplate)
abstract class PotentialAbility(val template: AbilityTemplate)
class CommonAbility(template: AbilityTemplate) : PotentialAbility(template)
class HiddenAbility(template: AbilityTemplate) : PotentialAbility(template)
class Nature(val name: String, val increasedStat: Stats? = null, val decreasedStat: Stats? = null)
class MoveTemplate(val name: String, val elementalType: ElementalType)
class Move(val template: MoveTemplate)
class MoveSet(val moves: List<Move?> = emptyList())
class PokeBall(val name: class_2960)
class RidingProperties(val seats: List<String>)

class FormData(
    val name: String = "normal",
    val abilities: List<PotentialAbility> = emptyList(),
    val baseStats: Map<Stats, Int> = emptyMap(),
    val primaryType: ElementalType = ElementalType("normal"),
    val secondaryType: ElementalType? = null
)

/** IVs or EVs: read by stat, or iterated as entries. */
class PokemonStats(vararg values: Pair<Stats, Int>) : Iterable<Map.Entry<Stats, Int>> {
    private val map = mapOf(*values)
    operator fun get(stat: Stats) = map[stat]
    override fun iterator() = map.entries.iterator()
}

/** current() holds the evolutions waiting to happen. */
class EvolutionProxy(private val pending: Collection<String> = emptyList()) {
    fun current() = pending
}

/**
 * Every property here is a read-only constructor value, unlike Cobblemon's Pokémon, which is built
 * empty and has its species, nature, ability and the like set on it afterwards.
 */
class Pokemon(
    val species: Species,
    val form: FormData = FormData(),
    val ability: Ability = Ability(AbilityTemplate("")),
    val nature: Nature = Nature("hardy"),
    val ivs: PokemonStats = PokemonStats(),
    val evs: PokemonStats = PokemonStats(),
    val moveSet: MoveSet = MoveSet(),
    val caughtBall: PokeBall = PokeBall(class_2960("cobblemon", "poke_ball")),
    val marks: Set<String> = emptySet(),
    val riding: RidingProperties? = null,
    val mintedNature: Nature? = null,
    val evolutionProxy: EvolutionProxy = EvolutionProxy()
)
