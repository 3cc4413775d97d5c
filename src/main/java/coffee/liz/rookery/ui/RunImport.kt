package coffee.liz.rookery.ui

import coffee.liz.rookery.importer.Importer

/**
 * Runs an import flow and shows its [Importer.Summary], or the failure, in the status line.
 */
internal suspend fun AppModel.runImport(block: suspend () -> Importer.Summary) {
    importing = true
    status = ""
    // Every failure is caught here, so importing is always cleared afterwards.
    runCatching { block() }
        .onSuccess { status = it.line() }
        .onFailure { status = "Import failed: ${it.message}" }
    importing = false
}
