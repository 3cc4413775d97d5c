package coffee.liz.rookery.ui

/**
 * Pull an image off the clipboard and shrink it, or null if the clipboard holds no image.
 */
internal suspend fun AppModel.shrinkClipboardImage(): Pair<ByteArray, String>? =
    host.clipboardImage()?.let { host.shrinkImage(it) }
