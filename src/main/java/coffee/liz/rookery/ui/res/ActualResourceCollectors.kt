package coffee.liz.rookery.ui.res

import java.util.LinkedHashMap

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * A map of ALL defined `drawable` resources for default qualifiers.
 */
@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    // Filled once on first access. LinkedHashMap keeps insertion order, so iteration follows the
    // order the collector adds entries. Keys are bare names without the "drawable:" prefix.
    LinkedHashMap<String, DrawableResource>().apply { _collectCommonMainDrawable0Resources(this) }
}

/**
 * A map of ALL defined `string` resources for default qualifiers.
 */
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    // No string resources are registered, so this map is always empty. The same holds for the maps
    // below.
    LinkedHashMap<String, StringResource>().apply { }
}

/**
 * A map of ALL defined `array` resources for default qualifiers.
 */
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    LinkedHashMap<String, StringArrayResource>().apply { }
}

/**
 * A map of ALL defined `plurals` resources for default qualifiers.
 */
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    LinkedHashMap<String, PluralStringResource>().apply { }
}

/**
 * A map of ALL defined `font` resources for default qualifiers.
 */
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    LinkedHashMap<String, FontResource>().apply { }
}
