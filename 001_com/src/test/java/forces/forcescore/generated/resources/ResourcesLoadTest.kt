/*
 * Checks that every generated drawable and two strings load through the generated Res accessors in
 * the system resource environment. Each drawable's bytes are read, sorted by their first byte into
 * raster or vector, decoded, and their width asserted. runBlocking is needed because the resource
 * calls suspend.
 */
package forces.forcescore.generated.resources

import androidx.compose.ui.unit.Density
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.decodeToImageVector
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import kotlin.test.Test
import kotlin.test.assertEquals

class ResourcesLoadTest {
    @Test
    fun everyDrawableAndStringLoadsThroughRes(): Unit = runBlocking {
        val env = getSystemResourceEnvironment()
        val all = Res.allDrawableResources
        // The exact count must change whenever a drawable is added or removed.
        assertEquals(295, all.size)
        for ((name, res) in all) {
            val bytes = getDrawableResourceBytes(env, res)
            // A leading '<' marks an XML vector file, and anything else is decoded as a raster
            // image that must be 32 pixels wide. The drawable name serves as the failure message.
            if (bytes[0] != '<'.code.toByte()) {
                assertEquals(32, bytes.decodeToImageBitmap().width, name)
            } else {
                // Vectors are decoded at density 1 and must declare a viewport 24 units wide.
                assertEquals(24f, bytes.decodeToImageVector(Density(1f)).viewportWidth, name)
            }
        }
        assertEquals("Back", getString(Res.string.menu_back))
        assertEquals("Remove tag", getString(Res.string.tag_remove))
    }
}
