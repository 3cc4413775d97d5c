package coffee.liz.rookery.bt

import java.util.Locale

internal enum class GanGeneration(
    val service: String,
    val command: String,
    val state: String,
) {
    GEN2(
        service = "6e400001-b5a3-f393-e0a9-e50e24dc4179",
        command = "28be4a4a-cd67-11e9-a32f-2a2ae2dbcce4",
        state = "28be4cb6-cd67-11e9-a32f-2a2ae2dbcce4",
    ),
    GEN3(
        service = "8653000a-43e6-47b7-9cb0-5fc21d4ae340",
        command = "8653000c-43e6-47b7-9cb0-5fc21d4ae340",
        state = "8653000b-43e6-47b7-9cb0-5fc21d4ae340",
    ),
    GEN4(
        service = "00000010-0000-fff7-fff6-fff5fff4fff0",
        command = "0000fff5-0000-1000-8000-00805f9b34fb",
        state = "0000fff6-0000-1000-8000-00805f9b34fb",
    ),
    ;

    companion object {
        fun fromServiceUuids(uuids: Collection<String>): GanGeneration? {
            // Incoming UUIDs are lowercased with ROOT so they match the lowercase constants
            // without locale-specific case rules.
            val set = uuids.map { it.lowercase(Locale.ROOT) }.toSet()
            // If several services are present, the first generation in declaration order wins.
            return entries.firstOrNull { set.contains(it.service) }
        }
    }
}
