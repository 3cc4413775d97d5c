/*
 * Declares penguin_sheet, the set's only drawable, as a lazily built resource whose one
 * qualifier-free item is a PNG under MD, and registers it for Res.allDrawableResources.
 */
package coffee.liz.rookery.ui.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Must match the prefix that Res.readBytes and Res.getUri add to their paths.
 */
private const val MD: String = "composeResources/coffee.liz.rookery.ui.res/"

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(hash = 1727832390)
internal val Res.drawable.penguin_sheet: DrawableResource by lazy {
      DrawableResource("drawable:penguin_sheet", setOf(
        ResourceItem(setOf(), "${MD}drawable/penguin_sheet.png", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("penguin_sheet", Res.drawable.penguin_sheet)
}
