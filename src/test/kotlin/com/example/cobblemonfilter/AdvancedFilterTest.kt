/*
 * Checks advanced search keys against the example box: each case builds a Search from a query and
 * compares the species that pass with the expected names, so editing a Pokémon there can change
 * several cases.
 */
package com.example.cobblemonfilter

import com.cobblemon.mod.common.api.storage.pc.search.Search
import example.box
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Each query goes through Search.of as the PC search box calls it, so through SearchMixin and
 * AdvancedFilterParser once the loader agent has applied the mixin; the box is the example's.
 */
class AdvancedFilterTest {
    /**
     * Names go in box order, as filter keeps it and lists compare by order; the query is the
     * failure message.
     */
    private fun assertFinds(query: String, vararg names: String) {
        val search = Search.of(query)
        assertEquals(names.toList(), box.filter { search.passes(it) }.map { it.species.name }, query)
    }

    @Test
    fun mathsKeysAndOperators() {
        // Bulbasaur's six 31 IVs total 186 and its EVs 4+252+252 make 508; charmander's IVs sum to
        // 182, the boundary below, and the rest have none, so 0.
        assertFinds("perfect_ivs>=3", "bulbasaur")
        assertFinds("perfect_evs=2", "bulbasaur")
        assertFinds("iv_total>182", "bulbasaur")
        assertFinds("total_ivs>=182", "bulbasaur", "charmander")
        assertFinds("iv_total<182", "vulpix", "eevee", "magikarp")
        assertFinds("iv_total<=182", "charmander", "vulpix", "eevee", "magikarp")
        assertFinds("iv_total=182", "charmander")
        assertFinds("iv_total!=182", "bulbasaur", "vulpix", "eevee", "magikarp")
        assertFinds("ev_total=508", "bulbasaur")
        assertFinds("total_evs=252", "charmander")
        // Base totals are 318 for bulbasaur and 309 for charmander; only bulbasaur has two moves
        // matching its types.
        assertFinds("bst>310", "bulbasaur")
        assertFinds("base_stats=309", "charmander")
        assertFinds("stab_count>=2", "bulbasaur")
    }

    @Test
    fun hiddenAbilityIgnoresOneNamedLikeANormalAbility() {
        // Magikarp's swiftswim is listed both as common and hidden, so it must not count.
        assertFinds("hidden_ability", "bulbasaur", "eevee")
        assertFinds("has_ha", "bulbasaur", "eevee")
    }

    @Test
    fun marks() {
        assertFinds("has_mark", "charmander")
        assertFinds("is_marked", "charmander")
    }

    @Test
    fun ballWithoutItsSuffix() {
        assertFinds("ball=poke", "bulbasaur", "eevee", "magikarp")
        assertFinds("caught_in=great", "charmander")
    }

    @Test
    fun eggGroup() {
        assertFinds("egg_group=grass", "bulbasaur")
        assertFinds("egg_group=monster", "bulbasaur", "charmander")
    }

    @Test
    fun eggAndTmMovesTakeTheFormsOwnMovesFirst() {
        // Alolan vulpix knows the species' egg move flail, and blizzard from its form's TM list.
        assertFinds("has_egg_move", "charmander")
        assertFinds("egg_move", "charmander")
        assertFinds("has_tm_move", "bulbasaur", "vulpix")
        assertFinds("tm_move", "bulbasaur", "vulpix")
    }

    @Test
    fun hiddenPowerType() {
        // Fits the usual hidden power formula: charmander's odd attack and special defence IVs
        // give (2+32)*15/63, rounded down 8, fire; bulbasaur's all-odd IVs give 15, dark.
        assertFinds("hp_fire", "charmander")
        assertFinds("hp_dark", "bulbasaur")
    }

    @Test
    fun natureBoostsAndDrops() {
        assertFinds("boosts_spa", "bulbasaur")
        assertFinds("drops_spa", "charmander")
    }

    @Test
    fun ridingNeedsASeat() {
        // Eevee has riding properties but no seats, so it must not match.
        assertFinds("can_ride", "charmander")
        assertFinds("is_mountable", "charmander")
    }

    @Test
    fun mintedNature() {
        assertFinds("is_minted", "vulpix")
        assertFinds("minted_nature", "vulpix")
    }

    @Test
    fun pendingEvolution() {
        assertFinds("can_evolve", "eevee")
        assertFinds("ready_to_evolve", "eevee")
    }

    @Test
    fun plainQueriesKeepTheOriginalSearch() {
        assertFinds("", "bulbasaur", "charmander", "vulpix", "eevee", "magikarp")
        assertFinds("eevee", "eevee")
    }

    @Test
    fun queryRules() {
        // Tokens must all pass: bulbasaur meets the IV bound but not the species; a partial ball
        // name, a non-numeric bound and blank tokens find nothing extra.
        assertFinds("charmander iv_total>=182", "charmander")
        assertFinds("ball=gre")
        assertFinds("bst>abc")
        assertFinds("hp_fire  ", "charmander")
    }
}
