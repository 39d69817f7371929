package online.belderio.autometa

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

/** The host's part, not the app's: as Android does at app start, starts each content provider
 *  that the manifest declares (Robolectric, the Android host here, starts none). Named in
 *  robolectric.properties, so every run of the app gets it. Robolectric keeps one process for
 *  many tests, and a provider's static state with it, so each starts once per process. */
class TestHost : Application() {
    override fun onCreate() {
        super.onCreate()
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        for (p in info.providers.orEmpty().sortedByDescending { it.initOrder }) {
            if (!started.add(p.name)) continue
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
    }

    companion object { private val started = HashSet<String>() }
}
