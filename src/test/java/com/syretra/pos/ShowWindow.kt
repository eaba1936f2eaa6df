package com.syretra.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): the stand-in server and MainActivity under Robolectric, its window
 * saved as a PNG. -Dpos.login=user:password logs in first, -Dpos.tab=REPORTS opens a tab.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class ShowWindow {
    @Test fun show() {
        StandIn.start()
        try {
            val app = startApp().get()
            System.getProperty("pos.login")?.split(":", limit = 2)?.let { (user, password) -> app.login(user, password) }
            System.getProperty("pos.tab")?.let { app.showTab(MainActivity.Tab.valueOf(it)) }
            // Lets the screen's requests answer
            repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            val view = app.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/window.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Window saved: $png")
        } finally {
            StandIn.stop()
        }
    }
}
