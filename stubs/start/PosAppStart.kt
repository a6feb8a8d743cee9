/*
 * The start launcher: does the host's part and no more. It starts the stand-in POS Web API
 * (stubs/pos-web), creates NativePosApplication and MainActivity through Robolectric, lets them
 * run, prints the texts on screen and writes a PNG of the screen to target/pos-start.png.
 * Run it with the README's start command.
 */
package stubs.start

import android.graphics.Bitmap
import android.graphics.Canvas
import com.zenlelix.pos.next.ScreenDriver
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.posweb.PosWebServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PosAppStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val server = PosWebServer().start()
        try {
            val screen = ScreenDriver()
            repeat(50) { screen.idle(100); Thread.sleep(20) }
            println("Texts on screen:\n" + screen.texts().joinToString("\n") { "  $it" })
            val view = screen.activity.get().window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/pos-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/pos-start.png")
        } finally {
            server.stop()
        }
    }
}
