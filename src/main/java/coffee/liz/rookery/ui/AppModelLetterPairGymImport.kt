package coffee.liz.rookery.ui

import coffee.liz.rookery.importer.Importer

/** Imports a Letter Pair Gym backup; the host reads `backup.json` from the given path. */
internal class AppModelLetterPairGymImport(
    private val model: AppModel,
    private val path: String,
) {
    suspend operator fun invoke(): Importer.Summary {
        // The host returns the text plus a source; both go to the importer.
        val (text, source) = model.host.readImport(path, "backup.json") ?: error("couldn't read $path")
        return Importer(model.repo).letterPairGym(text, source)
    }
}
