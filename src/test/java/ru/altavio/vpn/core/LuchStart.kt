/*
 * The README's start: opens the app through the manifest's launcher intent in Robolectric, after
 * the host's part (LuchHost), and writes a picture of the screen to target/luch-out/luch-start.png.
 * Run it with: mvn -q test -Dtest=LuchStart
 */
package ru.altavio.vpn.core

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LuchStart : LuchTestBase() {
    @Test
    fun start() {
        val root = launch().get().window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val out = File(System.getProperty("luch.outDir", "target"), "luch-start.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${out.absolutePath}")
    }
}
