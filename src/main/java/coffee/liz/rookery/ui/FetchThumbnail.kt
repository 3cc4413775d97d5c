package coffee.liz.rookery.ui

import coffee.liz.rookery.images.ImageHit

/** Download one search hit's thumbnail into [thumbs]; failures are ignored. */
internal suspend fun AppModel.fetchThumbnail(hit: ImageHit) {
    // A failed fetch stores nothing, so that hit has no entry in thumbs.
    runCatching { host.fetchBytes(hit.thumbnail) }
        .onSuccess { if (it != null) thumbs[hit.thumbnail] = it }
}
