/*
 * Res resolves a relative path under one fixed composeResources prefix, either reading its bytes
 * in a suspend call or returning its URI; nested objects declare no members.
 */
package forces.forcescore.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/forces.forcescore.generated.resources/$path")

  public fun getUri(path: String): String = getResourceUri("composeResources/forces.forcescore.generated.resources/$path")

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
