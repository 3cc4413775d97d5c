package coffee.liz.rookery.ui

import coffee.liz.rookery.importer.Importer

/** Imports a csTimer export whose bytes are read through the host. */
internal class AppModelCsTimerImport(
    private val model: AppModel,
    private val path: String,
) {
    /**
     * File bytes are decoded as UTF-8 before the csTimer importer parses them.
     */
    suspend operator fun invoke(): Importer.Summary =
        Importer(model.repo).csTimer((model.host.readFile(path) ?: error("couldn't read $path")).decodeToString())
}
