/*
 * Builds the list of lookup keys used to match a Channel against guide data. forChannel passes the
 * channel's tvgId, tvgName and name through several steps: normalization, a simplified form
 * without quality words, alias-group expansion and "tr"/"comtr" suffixing. Every result goes into
 * one insertion-ordered set, so duplicates collapse. Both maps are read-only, so calls share no
 * changing state.
 */
package com.example.akkurttv

import java.util.Locale

object EpgKey {
    /**
     * Keyed by the normalized, simplified name, so only a value reducing exactly to "trt1"
     * receives these IDs.
     */
    private val manualChannelIdMap = mapOf(
        "trt1" to setOf("trt1", "trt1tr", "trt1hd", "trt1hdtr", "trt1turkiye")
    )

    /**
     * Each group lists spellings of one channel, and a key equal to the group name or to any alias
     * after normalize pulls in the whole group.
     */
    private val aliasMap = mapOf(
        "trt1" to setOf("trt1", "trt 1", "trt1hd", "trt 1 hd", "trt1tr", "trt 1 tr", "trt1turkiye", "trt 1 turkiye"),
        "trtspor" to setOf("trtspor", "trt spor", "trtsporhd", "trt spor hd"),
        "trthaber" to setOf("trthaber", "trt haber", "trthaberhd", "trt haber hd"),
        "trtbelgesel" to setOf("trtbelgesel", "trt belgesel", "trtbelgeselhd", "trt belgesel hd"),
        "trtcocuk" to setOf("trtcocuk", "trt cocuk", "trt çocuk", "trtcocukhd", "trt cocuk hd", "trt çocuk hd"),
        "trtmuzik" to setOf("trtmuzik", "trt muzik", "trt müzik", "trtmuzikhd", "trt muzik hd", "trt müzik hd"),
        "trtavaz" to setOf("trtavaz", "trt avaz"),
        "trtturk" to setOf("trtturk", "trt turk", "trt türk")
    )

    /**
     * Lowercases, then strips every character outside a-z, digits and the listed Turkish letters,
     * so "TRT 1 HD" becomes "trt1hd", while "trt çocuk" becomes "trtçocuk" and stays distinct from
     * "trtcocuk".
     */
    fun normalize(value: String): String {
        return value.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9çğıöşü]+"), "")
            .trim()
    }

    /**
     * Order follows first insertion: tvgId candidates come first, then tvgName, then name, with
     * manual IDs last.
     */
    fun forChannel(channel: Channel): List<String> {
        val candidates = mutableSetOf<String>()
        addCandidate(candidates, channel.tvgId)
        addCandidate(candidates, channel.tvgName)
        addCandidate(candidates, channel.name)
        addManualIds(candidates, channel.tvgId)
        addManualIds(candidates, channel.tvgName)
        addManualIds(candidates, channel.name)
        return candidates.toList()
    }

    private fun addCandidate(candidates: MutableSet<String>, value: String?) {
        val trimmed = value?.trim()
        if (trimmed.isNullOrBlank()) {
            return
        }
        val normalized = normalize(trimmed)
        if (normalized.isNotBlank()) {
            candidates.add(normalized)
        }
        addDomainAliases(candidates, normalized)

        val simplified = simplifyChannelName(trimmed)
        val simplifiedNormalized = normalize(simplified)
        if (simplifiedNormalized.isNotBlank()) {
            candidates.add(simplifiedNormalized)
        }
        addDomainAliases(candidates, simplifiedNormalized)

        addAliasesFor(candidates, normalized)
        addAliasesFor(candidates, simplifiedNormalized)
    }

    private fun simplifyChannelName(value: String): String {
        // Quality words are dropped only as whole words, so "TRT 1 HD" becomes "TRT 1" but
        // "trt1hd" is unchanged because no word boundary separates "1" from "hd".
        val withoutQuality = value.replace(Regex("\\b(hd|uhd|4k|tv)\\b", RegexOption.IGNORE_CASE), " ")
        return withoutQuality.replace(Regex("\\s+"), " ").trim()
    }

    private fun addAliasesFor(candidates: MutableSet<String>, key: String) {
        if (key.isBlank()) {
            return
        }
        // Forward lookup by group name, so "trt1" adds "trt1hd", "trt1tr" and the rest, each with
        // its domain variants.
        aliasMap[key]?.forEach { alias ->
            val normalizedAlias = normalize(alias)
            if (normalizedAlias.isNotBlank()) {
                candidates.add(normalizedAlias)
            }
            addDomainAliases(candidates, normalizedAlias)
        }
        // Reverse lookup: the key may be one of the aliases rather than a group name
        aliasMap.entries.firstOrNull { it.value.any { alias -> normalize(alias) == key } }
            ?.value
            ?.forEach { alias ->
                val normalizedAlias = normalize(alias)
                if (normalizedAlias.isNotBlank()) {
                    candidates.add(normalizedAlias)
                }
                addDomainAliases(candidates, normalizedAlias)
            }
    }

    // Adds "tr" and "comtr" suffixed variants of the key
    private fun addDomainAliases(candidates: MutableSet<String>, key: String) {
        if (key.isBlank()) {
            return
        }
        // "trt1" gains "trt1tr" and "trt1comtr", "trt1tr" gains only "trt1trcomtr", and a key
        // ending in "comtr" gains neither.
        if (!key.endsWith("tr")) {
            candidates.add("${key}tr")
        }
        if (!key.endsWith("comtr")) {
            candidates.add("${key}comtr")
        }
    }

    private fun addManualIds(candidates: MutableSet<String>, value: String?) {
        // A null or blank value reduces to an empty string here and returns early.
        val normalized = normalize(simplifyChannelName(value?.trim().orEmpty()))
        if (normalized.isBlank()) {
            return
        }
        manualChannelIdMap[normalized]?.forEach { manualId ->
            val normalizedManualId = normalize(manualId)
            if (normalizedManualId.isNotBlank()) {
                candidates.add(normalizedManualId)
                addDomainAliases(candidates, normalizedManualId)
            }
        }
    }
}
