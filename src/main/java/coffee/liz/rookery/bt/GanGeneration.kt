/*
 * Links each GAN generation to its service, command and state identifiers. It also picks the
 * generation from a device's advertised service UUIDs.
 */
package coffee.liz.rookery.bt

import java.util.Locale

internal enum class GanGeneration(
    val service: String,
    val command: String,
    val state: String,
) {
    GEN2(
        service = GanDefinitions.GEN2_SERVICE,
        command = GanDefinitions.GEN2_COMMAND,
        state = GanDefinitions.GEN2_STATE,
    ),
    GEN3(
        service = GanDefinitions.GEN3_SERVICE,
        command = GanDefinitions.GEN3_COMMAND,
        state = GanDefinitions.GEN3_STATE,
    ),
    GEN4(
        service = GanDefinitions.GEN4_SERVICE,
        command = GanDefinitions.GEN4_COMMAND,
        state = GanDefinitions.GEN4_STATE,
    ),
    ;

    companion object {
        fun fromServiceUuids(uuids: Collection<String>): GanGeneration? {
            // The UUIDs are lowercased, and the constants are compared as they are. When several
            // generations match, declaration order decides; with none, the result is null.
            val set = uuids.map { it.lowercase(Locale.ROOT) }.toSet()
            return entries.firstOrNull { set.contains(it.service) }
        }
    }
}
