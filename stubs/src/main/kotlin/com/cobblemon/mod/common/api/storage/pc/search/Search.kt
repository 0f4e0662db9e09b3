// Stand-in for Cobblemon's PC search: the PC search box calls Search.of(text) and shows the Pokémon that pass.
package com.cobblemon.mod.common.api.storage.pc.search

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.pokemon.Pokemon

fun interface PokemonFilter {
    fun test(pokemon: Pokemon): Boolean
}

/** Only the first set takes part in passes; the other two are carried as given. */
class Search(val filters: Set<PokemonFilter>, val secondFilters: Set<PokemonFilter>, val thirdFilters: Set<PokemonFilter>) {
    fun passes(pokemon: Pokemon) = filters.all { it.test(pokemon) }

    companion object {
        /** One property filter per space-separated token. */
        fun of(searchQuery: String): Search {
            val filters = searchQuery.split(" ").filter { it.isNotBlank() }.map { token ->
                val properties = PokemonProperties.parse(token)
                PokemonFilter { properties.matches(it) }
            }
            return Search(filters.toSet(), emptySet(), emptySet())
        }
    }
}
