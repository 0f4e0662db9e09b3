/*
 * Turns a space-separated search string into a Pokemon filter in which every token must match,
 * routing each token to a numeric comparison, a custom yes/no check, or Cobblemon's own property
 * parser. processSearch runs once per Pokemon and picks a route by testing the token against the
 * two key lists. evaluateMathToken parses a key, an operator and a number, then compares them with
 * a computed total. evaluateFlagToken answers a fixed token from the Pokemon's ability, nature,
 * IVs, ball, marks, riding data or the species JSON bundled as resources. The object holds no
 * mutable state; only the two constant key lists are shared between calls.
 */
package com.example.cobblemonfilter.parser

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.api.storage.pc.search.PokemonFilter
import com.cobblemon.mod.common.pokemon.Pokemon
import com.google.gson.JsonArray
import com.google.gson.JsonParser

object AdvancedFilterParser {

    /**
     * Prefixes of comparison tokens: a token counts as math when it starts with one of these and
     * has more characters after it, e.g. "iv_total>=150". Pairs such as iv_total and total_ivs
     * resolve to the same value in evaluateMathToken.
     */
    private val CUSTOM_MATH_KEYS = listOf(
        "perfect_ivs", "perfect_evs",
        "iv_total", "total_ivs",
        "ev_total", "total_evs",
        "bst", "base_stats",
        "stab_count"
    )

    /**
     * Exact tokens handled by evaluateFlagToken, matched by whole-string equality, so "ball=poke"
     * is a flag but "ball=pokeball" is not and goes to Cobblemon's parser. The list also drives
     * the partial-typing check in processSearch, so every entry needs a branch in
     * evaluateFlagToken or the token reaches its final return false.
     */
    private val CUSTOM_FLAG_KEYS = listOf(
        "hidden_ability", "has_ha",
        "boosts_atk", "boosts_def", "boosts_spa", "boosts_spd", "boosts_spe",
        "drops_atk", "drops_def", "drops_spa", "drops_spd", "drops_spe",
        "is_mountable", "can_ride",
        "has_egg_move", "egg_move",
        "has_tm_move", "tm_move",
        "can_evolve", "ready_to_evolve",
        "has_mark", "is_marked",
        "is_minted", "minted_nature",
        // Hidden Power (hp_type)
        "hp_fighting", "hp_flying", "hp_poison", "hp_ground", "hp_rock", "hp_bug", "hp_ghost", "hp_steel", "hp_fire", "hp_water", "hp_grass", "hp_electric", "hp_psychic", "hp_ice", "hp_dragon", "hp_dark",
        // Egg Groups (egg_group)
        "egg_group=monster", "egg_group=water_1", "egg_group=bug", "egg_group=flying", "egg_group=field", "egg_group=fairy", "egg_group=grass", "egg_group=human_like", "egg_group=water_3", "egg_group=mineral", "egg_group=amorphous", "egg_group=water_2", "egg_group=ditto", "egg_group=dragon", "egg_group=undiscovered",
        // Caught In / Ball (ball / caught_in)
        "ball=poke", "ball=great", "ball=ultra", "ball=master", "ball=premier", "ball=heal", "ball=net", "ball=nest", "ball=dive", "ball=dusk", "ball=timer", "ball=quick", "ball=repeat", "ball=luxury", "ball=safari", "ball=fast", "ball=level", "ball=lure", "ball=heavy", "ball=love", "ball=friend", "ball=moon", "ball=sport", "ball=dream", "ball=beast", "ball=park", "ball=cherish", "ball=ancient", "ball=origin", "ball=ancient_heavy", "ball=ancient_leaden", "ball=ancient_gigaton", "ball=ancient_feather", "ball=ancient_wing", "ball=ancient_jet",
        "caught_in=poke", "caught_in=great", "caught_in=ultra", "caught_in=master", "caught_in=premier", "caught_in=heal", "caught_in=net", "caught_in=nest", "caught_in=dive", "caught_in=dusk", "caught_in=timer", "caught_in=quick", "caught_in=repeat", "caught_in=luxury", "caught_in=safari", "caught_in=fast", "caught_in=level", "caught_in=lure", "caught_in=heavy", "caught_in=love", "caught_in=friend", "caught_in=moon", "caught_in=sport", "caught_in=dream", "caught_in=beast", "caught_in=park", "caught_in=cherish", "caught_in=ancient", "caught_in=ancient_heavy", "caught_in=ancient_leaden", "caught_in=ancient_gigaton", "caught_in=ancient_feather", "caught_in=ancient_wing", "caught_in=ancient_jet", "caught_in=origin"
    )

    @JvmStatic
    fun createCustomFilter(query: String): PokemonFilter {
        // The query is captured unchanged, and processSearch re-tokenizes it for every Pokemon the
        // filter is asked about.
        return PokemonFilter { pokemon ->
            processSearch(pokemon, query)
        }
    }

    @JvmStatic
    fun processSearch(pokemon: Pokemon, rawQuery: String): Boolean {
        // An empty or whitespace-only query matches every Pokemon.
        if (rawQuery.isBlank()) return true
        
        val queryLower = rawQuery.lowercase()
        // Lowercasing first makes every key comparison below case-insensitive. Splitting on single
        // spaces and dropping empty pieces makes runs of spaces harmless, but tabs stay inside a
        // token.
        val tokens = queryLower.split(" ").filter { it.isNotEmpty() }
        
        for (token in tokens) {
            // A math token is a math key with something following it
            val isMathToken = CUSTOM_MATH_KEYS.any { token.startsWith(it) && token.length > it.length }
            // Math is tested before flags, so a token like "bst>=500" never reaches the exact flag
            // lookup. A bare key like "bst" has nothing after it, so it is not math and falls
            // through to the checks below.
            val isFlagToken = CUSTOM_FLAG_KEYS.contains(token)
            
            if (isMathToken) {
                // Tokens are ANDed: the first failing token rejects the Pokemon, and the remaining
                // tokens are not evaluated.
                if (!evaluateMathToken(pokemon, token)) return false
            } else if (isFlagToken) {
                if (!evaluateFlagToken(pokemon, token)) return false
            } else {
                // IMPORTANT: Stop vanilla from taking over when typing partial words
                val isPartialFlag = CUSTOM_FLAG_KEYS.any { it.startsWith(token) && token.length < it.length }
                val isPartialMath = CUSTOM_MATH_KEYS.any { it.startsWith(token) && token.length < it.length }
                
                // A token that is a strict prefix of any key, such as "hp" or "hidden", rejects
                // every Pokemon while the user is still typing. An exact bare math key like
                // "iv_total" is not a strict prefix, so it falls through to the property parser.
                if (isPartialFlag || isPartialMath) {
                    return false
                }
                
                // Otherwise let Cobblemon's property matching handle the token
                val props = PokemonProperties.parse(token)
                if (!props.matches(pokemon)) return false
            }
        }
        return true
    }

    /**
     * Walks an if-chain to decide one exact flag token. Any exception inside the guarded branches
     * yields false.
     */
    @JvmStatic
    private fun evaluateFlagToken(pokemon: Pokemon, token: String): Boolean {
        if (token == "hidden_ability" || token == "has_ha") {
            val currentAbilityName = pokemon.ability.template.name
            // Abilities are split by the simple name of their runtime class, so only entries whose
            // class is literally named HiddenAbility count as hidden.
            val normalAbilities = pokemon.form.abilities.filter { it::class.java.simpleName != "HiddenAbility" }
            
            // Find the hidden ability by its class name
            val hiddenAbility = pokemon.form.abilities.firstOrNull { it::class.java.simpleName == "HiddenAbility" } ?: return false
            val haName = hiddenAbility.template.name
            
            val isCurrentHidden = (currentAbilityName == haName)
            // A form without a hidden entry has already returned false above. Example: if a form
            // lists the same ability as both a normal and a hidden entry, a Pokemon holding it has
            // currentAbilityName == haName, but isDuplicateOfNormal is true, so the flag is false.
            val isDuplicateOfNormal = normalAbilities.any { it.template.name == haName }

            // Strict logic: It counts if it's currently hidden, and NOT secretly a duplicate of a normal ability
            return isCurrentHidden && !isDuplicateOfNormal
            
        } else if (token == "has_mark" || token == "is_marked") {
            return pokemon.marks.isNotEmpty()
        } else if (token.startsWith("ball=") || token.startsWith("caught_in=")) {
            try {
                // Both sides drop a trailing "_ball" before comparing, so "ball=poke" and
                // "ball=poke_ball" ask for the same thing, and the ball= and caught_in= spellings
                // behave identically. The actual side is built from method_12832 on the caught
                // ball's name.
                val targetBall = token.substringAfter("=").lowercase().removeSuffix("_ball")
                val actualBall = pokemon.caughtBall.name.method_12832().lowercase().removeSuffix("_ball")
                return actualBall == targetBall
            } catch (e: Exception) { return false }
        } else if (token.startsWith("egg_group=")) {
            try {
                val speciesName = pokemon.species.name.lowercase()
                val targetGroup = token.substringAfter("=").lowercase()
                // Each generation folder is tried in this order, and the first species file found
                // is used. A species with no file in any folder fails the flag.
                val generations = listOf("generation1", "generation2", "generation3", "generation4", "generation5", "generation6", "generation7", "generation7b", "generation8", "generation8a", "generation9")
                var jsonContent: String? = null
                for (gen in generations) {
                    val path = "/data/cobblemon/species/$gen/$speciesName.json"
                    // The resource is opened through PokemonSpecies's class using an absolute
                    // path. The file is re-read and re-parsed on every call for every Pokemon.
                    val stream = PokemonSpecies::class.java.getResourceAsStream(path)
                    if (stream != null) { jsonContent = stream.bufferedReader().use { it.readText() }; break }
                }
                if (jsonContent != null) {
                    val jsonObject = JsonParser.parseString(jsonContent).asJsonObject
                    if (jsonObject.has("eggGroups")) {
                        val eggGroups = jsonObject.getAsJsonArray("eggGroups")
                        // Matches when any eggGroups entry, lowercased, equals the text after
                        // "egg_group="; e.g. "egg_group=water_1" needs an entry spelled "water_1"
                        // in any case.
                        for (groupEl in eggGroups) { if (groupEl.asString.lowercase() == targetGroup) return true }
                    }
                }
            } catch (e: Exception) { return false }
            return false
        } else if (token == "has_egg_move" || token == "egg_move") {
            try {
                val speciesName = pokemon.species.name.lowercase()
                val currentFormName = pokemon.form.name.lowercase()
                val generations = listOf("generation1", "generation2", "generation3", "generation4", "generation5", "generation6", "generation7", "generation7b", "generation8", "generation8a", "generation9")
                var jsonContent: String? = null
                for (gen in generations) {
                    val path = "/data/cobblemon/species/$gen/$speciesName.json"
                    val stream = PokemonSpecies::class.java.getResourceAsStream(path)
                    if (stream != null) { jsonContent = stream.bufferedReader().use { it.readText() }; break }
                }
                if (jsonContent != null) {
                    val jsonObject = JsonParser.parseString(jsonContent).asJsonObject
                    var targetMovesArray: JsonArray? = null
                    
                    // 1. Try to find form-specific moves first
                    if (currentFormName != "normal" && currentFormName != "" && jsonObject.has("forms")) {
                        // Forms are searched only when the form name is neither "normal" nor
                        // empty. Base-form Pokemon go straight to the top-level moves list.
                        val forms = jsonObject.getAsJsonArray("forms")
                        for (formEl in forms) {
                            val formObj = formEl.asJsonObject
                            if (formObj.has("name")) {
                                val formName = formObj.get("name").asString.lowercase()
                                // Form names match by substring in either direction, and the first
                                // hit ends the search. If that hit has no moves list,
                                // targetMovesArray stays null and the top-level list below is used
                                // instead.
                                if (currentFormName.contains(formName) || formName.contains(currentFormName)) {
                                    if (formObj.has("moves")) targetMovesArray = formObj.getAsJsonArray("moves")
                                    break
                                }
                            }
                        }
                    }
                    
                    // 2. Fallback to top-level species moves
                    if (targetMovesArray == null && jsonObject.has("moves")) {
                        targetMovesArray = jsonObject.getAsJsonArray("moves")
                    }
                    
                    val eggMovePool = mutableListOf<String>()
                    
                    if (targetMovesArray != null) {
                        for (moveEl in targetMovesArray) {
                            val moveStr = moveEl.asString.lowercase()
                            // Egg entries look like "egg:<move>", and the prefix is stripped, so
                            // "egg:tackle" adds "tackle" to the pool. Entries with any other
                            // prefix are ignored here.
                            if (moveStr.startsWith("egg:")) eggMovePool.add(moveStr.substringAfter("egg:"))
                        }
                    }
                    
                    // Empty move slots are skipped. The Pokemon matches if the lowercased template
                    // name of any known move is in the pool.
                    val currentMoves = pokemon.moveSet.moves.mapNotNull { it?.template?.name?.lowercase() }
                    return currentMoves.any { it in eggMovePool }
                }
            } catch (e: Exception) { return false }
            return false
        } else if (token == "has_tm_move" || token == "tm_move") {
            // Uses the same file lookup and form fallback as the egg-move branch, but collects
            // entries prefixed "tm:" instead.
            try {
                val speciesName = pokemon.species.name.lowercase()
                val currentFormName = pokemon.form.name.lowercase()
                val generations = listOf("generation1", "generation2", "generation3", "generation4", "generation5", "generation6", "generation7", "generation7b", "generation8", "generation8a", "generation9")
                var jsonContent: String? = null
                for (gen in generations) {
                    val path = "/data/cobblemon/species/$gen/$speciesName.json"
                    val stream = PokemonSpecies::class.java.getResourceAsStream(path)
                    if (stream != null) { jsonContent = stream.bufferedReader().use { it.readText() }; break }
                }
                if (jsonContent != null) {
                    val jsonObject = JsonParser.parseString(jsonContent).asJsonObject
                    var targetMovesArray: JsonArray? = null
                    
                    if (currentFormName != "normal" && currentFormName != "" && jsonObject.has("forms")) {
                        val forms = jsonObject.getAsJsonArray("forms")
                        for (formEl in forms) {
                            val formObj = formEl.asJsonObject
                            if (formObj.has("name")) {
                                val formName = formObj.get("name").asString.lowercase()
                                if (currentFormName.contains(formName) || formName.contains(currentFormName)) {
                                    if (formObj.has("moves")) targetMovesArray = formObj.getAsJsonArray("moves")
                                    break
                                }
                            }
                        }
                    }
                    
                    if (targetMovesArray == null && jsonObject.has("moves")) {
                        targetMovesArray = jsonObject.getAsJsonArray("moves")
                    }
                    
                    val tmMovePool = mutableListOf<String>()
                    
                    if (targetMovesArray != null) {
                        for (moveEl in targetMovesArray) {
                            val moveStr = moveEl.asString.lowercase()
                            if (moveStr.startsWith("tm:")) tmMovePool.add(moveStr.substringAfter("tm:"))
                        }
                    }
                    
                    val currentMoves = pokemon.moveSet.moves.mapNotNull { it?.template?.name?.lowercase() }
                    return currentMoves.any { it in tmMovePool }
                }
            } catch (e: Exception) { return false }
            return false
        } else if (token.startsWith("hp_")) {
            try {
                val ivs = pokemon.ivs
                // A missing IV reads as 0, which counts as even in the parity sum below.
                val hp = ivs[Stats.HP] ?: 0
                val atk = ivs[Stats.ATTACK] ?: 0
                val def = ivs[Stats.DEFENCE] ?: 0
                val spa = ivs[Stats.SPECIAL_ATTACK] ?: 0
                val spd = ivs[Stats.SPECIAL_DEFENCE] ?: 0
                val spe = ivs[Stats.SPEED] ?: 0

                // Hidden Power calculation based on IV parity (odd/even)
                val typeOrdinal = (((hp % 2) + 2 * (atk % 2) + 4 * (def % 2) + 8 * (spe % 2) + 16 * (spa % 2) + 32 * (spd % 2)) * 15) / 63

                val hiddenPowerTypes = listOf("fighting", "flying", "poison", "ground", "rock", "bug", "ghost", "steel", "fire", "water", "grass", "electric", "psychic", "ice", "dragon", "dark")
                // An index outside the list becomes "unknown", which equals no hp_ token in the
                // key list.
                val actualHpType = hiddenPowerTypes.getOrNull(typeOrdinal) ?: "unknown"

                val queriedType = token.removePrefix("hp_")
                return actualHpType == queriedType
            } catch (e: Exception) { return false }
        } else if (token == "boosts_atk") { return pokemon.nature.increasedStat == Stats.ATTACK
        } else if (token == "boosts_def") { return pokemon.nature.increasedStat == Stats.DEFENCE
        } else if (token == "boosts_spa") { return pokemon.nature.increasedStat == Stats.SPECIAL_ATTACK
        } else if (token == "boosts_spd") { return pokemon.nature.increasedStat == Stats.SPECIAL_DEFENCE
        } else if (token == "boosts_spe") { return pokemon.nature.increasedStat == Stats.SPEED
        } else if (token == "drops_atk") { return pokemon.nature.decreasedStat == Stats.ATTACK
        } else if (token == "drops_def") { return pokemon.nature.decreasedStat == Stats.DEFENCE
        } else if (token == "drops_spa") { return pokemon.nature.decreasedStat == Stats.SPECIAL_ATTACK
        } else if (token == "drops_spd") { return pokemon.nature.decreasedStat == Stats.SPECIAL_DEFENCE
        } else if (token == "drops_spe") { return pokemon.nature.decreasedStat == Stats.SPEED
        } else if (token == "is_mountable" || token == "can_ride") {
            // A Pokemon with no riding data or an empty seat list is not mountable.
            return pokemon.riding?.seats?.isNotEmpty() ?: false
        } else if (token == "is_minted" || token == "minted_nature") {
            // Any minted nature counts, whichever nature it is.
            return pokemon.mintedNature != null
        } else if (token == "can_evolve" || token == "ready_to_evolve") {
            // True when the list returned by the evolution proxy's current() has any entry.
            return pokemon.evolutionProxy.current().isNotEmpty()
        }
        
        return false
    }

    /**
     * Parses a token made of a lowercase key, an operator and a non-negative integer, then
     * compares the key's computed value with that integer. A token that fails to parse, or whose
     * key is not recognised, rejects the Pokemon.
     */
    @JvmStatic
    private fun evaluateMathToken(pokemon: Pokemon, token: String): Boolean {
        // The pattern is anchored at both ends, so trailing text such as "iv_total>=150x", a
        // negative number or a decimal fails the match. Example: "iv_total>=150" splits into
        // iv_total, >= and 150.
        val regex = Regex("^([a-z_]+)(>=|<=|!=|>|<|=)(\\d+)$")
        val match = regex.find(token) ?: return false
        
        val stat = match.groupValues[1]
        val operator = match.groupValues[2]
        // toIntOrNull catches digit strings too large for an Int, e.g. "9999999999", and those
        // reject the Pokemon.
        val value = match.groupValues[3].toIntOrNull() ?: return false
        
        // perfect_ivs counts stats whose IV is exactly 31, and perfect_evs counts those whose EV
        // is exactly 252. The two totals sum every entry in the IV or EV map. A key that starts
        // with a math key but is longer, like "perfect_ivs_x", lands in the else branch.
        val statValue = when (stat) {
            "perfect_ivs" -> pokemon.ivs.count { it.value == 31 }
            "perfect_evs" -> pokemon.evs.count { it.value == 252 }
            "total_ivs", "iv_total" -> pokemon.ivs.sumOf { it.value }
            "total_evs", "ev_total" -> pokemon.evs.sumOf { it.value }
            "bst", "base_stats" -> {
                // Missing base stats count as 0, so bst sums whichever of the six stats are
                // present.
                val baseStats = pokemon.form.baseStats
                (baseStats[Stats.HP] ?: 0) + (baseStats[Stats.ATTACK] ?: 0) + (baseStats[Stats.DEFENCE] ?: 0) +
                (baseStats[Stats.SPECIAL_ATTACK] ?: 0) + (baseStats[Stats.SPECIAL_DEFENCE] ?: 0) + (baseStats[Stats.SPEED] ?: 0)
            }
            "stab_count" -> {
                val pType = pokemon.form.primaryType.name.lowercase()
                val sType = pokemon.form.secondaryType?.name?.lowercase()
                val types = listOfNotNull(pType, sType)
                // Counts move slots whose type name matches the form's primary or secondary type.
                // An empty slot yields null, which is never in the list because listOfNotNull
                // dropped any null type.
                pokemon.moveSet.moves.count { it?.template?.elementalType?.name?.lowercase() in types }
            }
            else -> return false
        }
        
        // Example: with 4 perfect IVs, "perfect_ivs>=3" is true and "perfect_ivs=3" is false.
        return when (operator) {
            ">=" -> statValue >= value
            "<=" -> statValue <= value
            "!=" -> statValue != value
            ">" -> statValue > value
            "<" -> statValue < value
            "=" -> statValue == value
            else -> false
        }
    }
}
