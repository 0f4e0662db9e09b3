/*
 * Replaces PC search creation for queries that use an extended syntax: when the query passed to
 * the companion's of factory contains any listed marker, a Search built around a single filter
 * from AdvancedFilterParser is returned instead. Other queries fall through to the default factory
 * body unchanged.
 */
package com.example.cobblemonfilter.mixin;

import com.cobblemon.mod.common.api.storage.pc.search.PokemonFilter;
import com.cobblemon.mod.common.api.storage.pc.search.Search;
import com.example.cobblemonfilter.parser.AdvancedFilterParser;

import java.util.Collections;
import java.util.HashSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The target is named by string because the mixin applies to the Kotlin companion object of
 * Search, where the static-style factory lives.
 */
@Mixin(targets = "com.cobblemon.mod.common.api.storage.pc.search.Search$Companion")
public abstract class SearchMixin {

    /**
     * Runs before the first statement of of(); cancellable = true is what allows setReturnValue
     * below to stop the original body from running.
     */
    @Inject(method = "of", at = @At("HEAD"), cancellable = true)
    private void interceptSearchCreation(String searchQuery, CallbackInfoReturnable<Search> cir) {
        // A null or empty query returns without touching cir, so the default factory handles it as
        // usual.
        if (searchQuery == null || searchQuery.isEmpty()) {
            return; 
        }

        // Queries using the advanced syntax are handled by the custom parser instead of the default search
        boolean isCustom = searchQuery.contains(">") || 
                         searchQuery.contains("<") || 
                         searchQuery.contains(">=") || 
                         searchQuery.contains("<=") ||
                         searchQuery.contains("perfect_ivs") ||
                         searchQuery.contains("perfect_evs") ||
                         searchQuery.contains("total_ivs") ||
                         searchQuery.contains("total_evs") ||
                         searchQuery.contains("iv_total") ||
                         searchQuery.contains("ev_total") ||
                         searchQuery.contains("bst") ||
                         searchQuery.contains("base_stats") ||
                         searchQuery.contains("hidden_ability") ||
                         searchQuery.contains("has_ha") ||
                         searchQuery.contains("hp_") ||
                         searchQuery.contains("boosts_") ||
                         searchQuery.contains("drops_") ||
                         searchQuery.contains("can_ride") ||
                         searchQuery.contains("is_mountable") ||
                         searchQuery.contains("has_egg_move") ||
                         searchQuery.contains("egg_move") ||
                         searchQuery.contains("has_tm_move") ||
                         searchQuery.contains("tm_move") ||
                         searchQuery.contains("can_evolve") ||
                         searchQuery.contains("ready_to_evolve") ||
                         searchQuery.contains("has_mark") ||
                         searchQuery.contains("is_marked") ||
                         searchQuery.contains("is_minted") ||
                         searchQuery.contains("minted_nature") ||
                         searchQuery.contains("ball=") ||
                         searchQuery.contains("caught_in=") ||
                         searchQuery.contains("stab_count") ||
                         searchQuery.contains("egg_group=");

        // When no marker matched, cir is left unset and the original of() proceeds.
        if (isCustom) {
            // The entire raw query goes to the parser, which yields one PokemonFilter covering all
            // of it.
            PokemonFilter customFilter = AdvancedFilterParser.createCustomFilter(searchQuery);
            
            // The custom filter is the only entry in the first set; the other two constructor
            // arguments are fresh, empty sets.
            Search customSearch = new Search(
                Collections.singleton(customFilter),
                new HashSet<>(),
                new HashSet<>()
            );
            // Setting the return value on a cancellable callback cancels the original method, so
            // callers receive this Search.
            cir.setReturnValue(customSearch);
        }
    }
}
