// Stand-in for the device's location fix (Play services' fused location), which answers nothing
// under Robolectric: the client answers with the fix that Robolectric's LocationManager holds.
package stubs.shadows

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        /**
         * Any other client call throws here, unlike Play services, which also serves calls such as
         * requestLocationUpdates.
         */
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
            arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
            when (method.name) {
                "getCurrentLocation", "getLastLocation" -> {
                    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    Tasks.forResult(lm.allProviders.firstNotNullOfOrNull { lm.getLastKnownLocation(it) })
                }
                else -> throw UnsupportedOperationException(method.name)
            }
        } as FusedLocationProviderClient
    }
}
