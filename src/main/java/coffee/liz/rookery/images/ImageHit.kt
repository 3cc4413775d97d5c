package coffee.liz.rookery.images

/**
 * One image search result: a [thumbnail] URL for the grid, the [full] URL (a direct image URL
 * where Brave provides one, else the thumbnail), and the [source] the image came from.
 */
data class ImageHit(
    val title: String,
    val thumbnail: String,
    val full: String,
    val source: String,
)
