/*
 * The empty nested objects serve only as receivers for extension properties such as
 * Res.drawable.penguin_sheet, while the functions resolve paths relative to this set's resource
 * directory.
 */
package coffee.liz.rookery.ui.res

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  public object drawable
  public object string
  public object array
  public object plurals
  public object font

  /**
   * The path is relative, so "drawable/penguin_sheet.png" reads the PNG behind penguin_sheet.
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/coffee.liz.rookery.ui.res/${path}")

  @OptIn(ExperimentalResourceApi::class)
  public fun getUri(path: String): String = getResourceUri("composeResources/coffee.liz.rookery.ui.res/${path}")
}
