/*
 * Checks the servers screen. Pasted links are parsed and bad ones are named with a reason. A
 * subscription fetched from a local HTTP server is listed with its traffic meter, lets a server be
 * chosen and starred, keeps the choice across a recreate, refreshes, and is forgotten after a
 * confirm. Rows are compared as flattened text, so the assertions pin both their order and their
 * visible content.
 */
package ru.altavio.vpn.core

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import bypass.whitelist.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LuchServersTest : LuchTestBase() {

    /** Each row as text: the texts of its visible views, joined. */
    private fun Activity.rows(): List<String> {
        val list = findViewById<ViewGroup>(R.id.serversList)!!
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            v is TextView -> listOf(v.text.toString())
            else -> emptyList()
        }
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }
    }

    private fun Activity.row(text: String): View {
        val list = findViewById<ViewGroup>(R.id.serversList)!!
        // Matches on a server's name or a subscription's name; first throws if no row matches.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { (it.findViewById<TextView>(R.id.serverName) ?: it.findViewById(R.id.subName))?.text == text }
    }

    @Test
    fun pastedLinksAreAddedAndBadOnesExplained() {
        val activity = launch().get()
        activity.click(R.id.navServers)
        // With an empty field nothing is added, and the heading asks for links.
        activity.click(R.id.serversManualApply)
        assertEquals("Вставьте ссылки на серверы или адрес подписки", activity.text(R.id.serversHeading))

        // Links split on newlines and spaces alike. Port 99999 is out of range, so only that link
        // is skipped, and its reason is shown.
        activity.findViewById<EditText>(R.id.serversLink)!!.setText(
            "vless://a@127.0.0.1:1#A\nvless://b@127.0.0.1:2#B socks://u:p@127.0.0.1:3#S trojan://x@h.example:99999#Bad",
        )
        activity.click(R.id.serversManualApply)
        assertEquals(
            "Добавлено серверов: 3\nПропущено: trojan://x@h.example:99999#Bad — неверный порт",
            activity.text(R.id.serversHeading),
        )
        // The first link added is the selected one, marked ●; ☆ means not starred.
        assertEquals(listOf("● | A | 127.0.0.1:1 | ☆", "B | 127.0.0.1:2 | ☆", "S | 127.0.0.1:3 | ☆"), activity.rows())
    }

    @Test
    fun subscriptionIsListedChosenRefreshedAndForgotten() {
        // body is a var that the handler reads on each request, so the later += is what a refresh
        // fetches.
        var body = "vless://a@127.0.0.1:1#A\nvless://b@127.0.0.1:2#B"
        val sub = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        sub.createContext("/sub") { ex ->
            val bytes = Base64.getEncoder().encode(body.toByteArray())
            // download=1073741824 is 1 GiB and total=10737418240 is 10 GiB, which the row shows as
            // "1,0 ГБ из 10 ГБ".
            ex.responseHeaders.add("subscription-userinfo", "upload=0; download=1073741824; total=10737418240")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        sub.start()
        try {
            val controller = launch()
            var activity = controller.get()
            activity.click(R.id.navServers)
            val url = "http://127.0.0.1:${sub.address.port}/sub"
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("", url))
            activity.click(R.id.serversPaste)
            waitFor("the subscription is listed") { activity.rows().isNotEmpty() }
            assertEquals("Подписка добавлена: серверов 2", activity.text(R.id.serversHeading))
            assertEquals("127.0.0.1 | серверов: 2 · трафик: 1,0 ГБ из 10 ГБ | Обновить | Забыть", activity.rows()[0])
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.subMeterBox)!!.visibility)

            activity.row("B").performClick()
            activity.row("A").findViewById<View>(R.id.serverStar)!!.performClick()
            // Starring A raises a favourites group to the top, and A moves there out of its
            // subscription, so the rows become: favourites header, A, subscription header, B.
            assertEquals("Избранное | Здесь они вместо своей группы, а не вдобавок к ней", activity.rows()[0])
            assertEquals("A | 127.0.0.1:1 | ★", activity.rows()[1])
            assertEquals("● | B | 127.0.0.1:2 | ☆", activity.rows()[3])

            controller.recreate()
            activity = controller.get()
            // The choice of B is saved: after the recreate, the home screen names it.
            assertEquals("B", activity.text(R.id.homeServerCap))
            activity.click(R.id.navServers)
            assertEquals("● | B | 127.0.0.1:2 | ☆", activity.rows()[3])

            body += "\nvless://c@127.0.0.1:3#C"
            activity.row("127.0.0.1").findViewById<View>(R.id.subRefresh)!!.performClick()
            waitFor("the refresh is shown") { activity.text(R.id.serversHeading) == "Подписка обновлена: серверов 3" }
            // The subscription header now sits at index 2, below favourites, and counts the
            // starred server.
            assertTrue(activity.rows()[2].startsWith("127.0.0.1 | серверов: 3 · в избранном: 1"))

            activity.row("127.0.0.1").findViewById<View>(R.id.subForget)!!.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Forgetting waits for the confirm dialog's positive button.
            waitFor("the subscription is forgotten") { activity.rows().isEmpty() }
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.serversEmpty)!!.visibility)
        } finally {
            sub.stop(0)
        }
    }
}
