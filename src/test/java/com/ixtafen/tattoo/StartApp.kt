/*
 * Starts the app under Robolectric on a fixed 360 by 640 dp xhdpi screen with native graphics, and
 * lets the main looper and background image work run. It then prints the activity reached and the
 * screen's texts, and saves the decor view as a PNG.
 */
package com.ixtafen.tattoo

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (README: `mvn -B -ntp test -Dtest=StartApp`): starts the app under Robolectric from its
 * launcher activity, prints the activity reached and the texts on its screen, and writes the screen
 * to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = launchApp()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // Fresco decodes the grid's images on its own threads, then fades them in from their first draw.
        repeat(30) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            screen.draw(Canvas(bitmap))
        }
        println("Activity reached: ${activity.javaClass.name}")
        println("Texts on screen: ${visibleTexts(screen)}")
        val png = File("target/start-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}
