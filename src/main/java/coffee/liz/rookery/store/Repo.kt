package coffee.liz.rookery.store

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Absent, non-primitive and JSON null fields all give null.
 */
internal fun Map<String, JsonElement>.str(f: String): String? =
    (this[f] as? JsonPrimitive)?.takeIf { this[f] !is JsonNull }?.contentOrNull

/**
 * Strings or decimals that don't parse as a Long give null.
 */
internal fun Map<String, JsonElement>.long_(f: String): Long? =
    (this[f] as? JsonPrimitive)?.longOrNull

internal fun Map<String, JsonElement>.bool(f: String): Boolean? =
    (this[f] as? JsonPrimitive)?.booleanOrNull
