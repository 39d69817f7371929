package online.belderio.autometa

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Not a test: starts the app in Robolectric, the Android host here, against the stand-in
 *  hosts, and saves its first screen as target/start.png (README: `mvn test -Dtest=AppStart`). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        println("stand-in hosts on port ${Fixtures.standIn()}")
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("first screen: target/start.png")
    }
}
