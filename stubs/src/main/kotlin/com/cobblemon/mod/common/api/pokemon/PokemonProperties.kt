// Stand-in for Cobblemon's property syntax, matching the species alone, and its species registry,
// whose resources hold the species data under data/cobblemon/species/.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon

class PokemonProperties(val species: String?) {
    /** Properties that were not given match every Pokémon. */
    fun matches(pokemon: Pokemon) = species == null || pokemon.species.name.equals(species, ignoreCase = true)

    companion object {
        /** A bare word or "species=NAME" names a species; any other "key=value" is not known here and is ignored. */
        fun parse(text: String): PokemonProperties {
            val key = text.substringBefore("=", "species")
            return PokemonProperties(if (key == "species") text.substringAfter("=") else null)
        }
    }
}

object PokemonSpecies
