/*
 * Checks the whitelist mode on the home screen. A call link is found in pasted text, and the start
 * shows a captcha, then hides it once the tunnel runs through the relay to the far side. Without a
 * link the start is refused and the state stays disconnected.
 */
package ru.altavio.vpn.core

import android.view.View
import androidbind.Androidbind
import android.widget.EditText
import bypass.whitelist.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LuchWhitelistTest : LuchTestBase() {

    @Test
    fun joinsThroughTheRelayAfterTheCaptcha() {
        // This text is written to relay.properties beside the relay executable: the far side's
        // address, a captcha page and a two-second captcha time.
        val activity = launch(
            "far=127.0.0.1:${far.port}\ncaptcha_url=http://127.0.0.1:${far.port}/captcha\ncaptcha_seconds=2\n",
        ).get()
        activity.click(R.id.homeTabWl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.homeWlRows)!!.visibility)
        // The link is picked out of the surrounding text, so the hint reports it found.
        activity.findViewById<EditText>(R.id.homeCallLink)!!.setText("Заходи: https://vk.com/call/join/Abc-123_xyz")
        assertEquals("VK Звонки: ссылка найдена", activity.text(R.id.homeCallHint))

        activity.click(R.id.homeKnob)
        runStartedService()
        waitFor("the captcha is shown") { activity.findViewById<View>(R.id.luchCaptcha)!!.visibility == View.VISIBLE }
        waitFor("tun2socks holds the descriptor") { Androidbind.fd >= 0 }

        assertEquals(View.GONE, activity.findViewById<View>(R.id.luchCaptcha)!!.visibility)
        assertEquals("Подключено", activity.text(R.id.homeHeadline))
        // The probe crossed core -> relay (with the relay's login) -> far side.
        assertTrue(far.requests.get() > 0)
        val config = File(activity.filesDir, "xray.json").readText()
        assertTrue(config, config.contains("\"address\":\"127.0.0.1\",\"port\":10809,\"users\""))
        assertTrue(config.contains("\"network\":\"udp\",\"port\":443,\"outboundTag\":\"block\""))
    }

    @Test
    fun refusesWithoutACallLink() {
        val activity = launch().get()
        activity.click(R.id.homeTabWl)
        activity.findViewById<EditText>(R.id.homeCallLink)!!.setText("просто текст")
        assertEquals("В тексте не нашлось ссылки на звонок", activity.text(R.id.homeCallHint))

        activity.click(R.id.homeKnob)
        runStartedService()
        // The refusal only shows after the service has run.
        waitFor("the refusal is shown") { activity.text(R.id.homeSubline).startsWith("В тексте не нашлось ссылки") }
        assertEquals("Отключено", activity.text(R.id.homeHeadline))
    }
}
