/*
 * Sets the map engine's user agent to the package name and keeps its base and tile-cache folders
 * under the app cache directory.
 */
package `in`.dando.app

import android.app.Application
import org.osmdroid.config.Configuration
import java.io.File

/** Configures osmdroid (OpenStreetMap map engine) at application start. */
class DandoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = File(cacheDir, "osmdroid")
            osmdroidTileCache = File(cacheDir, "osmdroid/tiles")
        }
    }
}
