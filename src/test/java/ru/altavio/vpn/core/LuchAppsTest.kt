/*
 * Drives the app-selection screen under Robolectric. Fake packages go into the shadow package
 * manager, rows are read from the list adapter as "label: checked", and taps go through the row
 * views. One test checks that each mode keeps its own picks across a recreate and a search. The
 * other starts the tunnel in only mode and checks that uninstalled packages are dropped, and that
 * a choice made only of them is refused.
 */
package ru.altavio.vpn.core

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidbind.Androidbind
import bypass.whitelist.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LuchAppsTest : LuchTestBase() {

    private fun install(vararg apps: Pair<String, String>) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for ((pkg, label) in apps) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
    }

    /** The shown rows as "label: checked". */
    private fun Activity.apps(): List<String> {
        val list = findViewById<ListView>(R.id.appsList)!!
        return (0 until list.adapter.count).map {
            // Getting a fresh view at each position reads every row, not just those a layout would
            // show on screen.
            val row = list.adapter.getView(it, null, list)
            "${row.findViewById<TextView>(R.id.appName)!!.text}: ${row.findViewById<CheckBox>(R.id.appCheck)!!.isChecked}"
        }
    }

    private fun Activity.tapApp(label: String) {
        val list = findViewById<ListView>(R.id.appsList)!!
        // first() throws when no row matches; the trailing colon stops a label from matching a
        // longer one that starts with it.
        val index = (0 until list.adapter.count).first { apps()[it].startsWith("$label:") }
        list.adapter.getView(index, null, list).performClick()
    }

    @Test
    fun eachModeKeepsItsOwnChoice() {
        install("org.example.chat" to "Chat", "com.yandex.bank" to "Яндекс Банк", "ru.sberbank_sbbol" to "СберБизнес")
        val controller = launch()
        var activity = controller.get()
        activity.click(R.id.homeRowApps)
        waitFor("the apps are listed") { activity.apps().size == 3 }
        // Rows come in this order by label, not in install order.
        assertEquals(listOf("Chat: false", "СберБизнес: false", "Яндекс Банк: false"), activity.apps())

        activity.tapApp("Chat") // OFF: nothing to choose into
        assertTrue(activity.text(R.id.appsRefusal).startsWith("Сейчас все приложения идут через туннель"))

        activity.click(R.id.appsModeBypass)
        // Two of the three installed packages are counted as Russian apps to suggest for bypass.
        assertEquals("Российские приложения, которым лучше идти мимо туннеля: 2", activity.text(R.id.appsRuText))
        activity.click(R.id.appsRuAdd)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.appsRu)!!.visibility)
        // Adding the suggestion checks both suggested apps and hides the appsRu view, while Chat
        // stays unchecked.
        assertEquals(listOf("Chat: false", "СберБизнес: true", "Яндекс Банк: true"), activity.apps())

        activity.click(R.id.appsModeOnly)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.appsRefusal)!!.visibility)
        activity.tapApp("Chat")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.appsRefusal)!!.visibility)

        // After recreate, Chat is still picked in only mode and the bypass picks return when that
        // mode is chosen, so each mode stores its own set.
        controller.recreate()
        activity = controller.get()
        assertEquals("Только выбранные: 1", activity.text(R.id.homeAppsCap))
        activity.click(R.id.homeRowApps)
        waitFor("the apps are listed") { activity.apps().size == 3 }
        assertEquals(listOf("Chat: true", "СберБизнес: false", "Яндекс Банк: false"), activity.apps())
        activity.click(R.id.appsModeBypass)
        assertEquals(listOf("Chat: false", "СберБизнес: true", "Яндекс Банк: true"), activity.apps())

        // Neither Cyrillic label contains the Latin word, so the filter matches package names,
        // ignoring case, and Chat drops out.
        activity.findViewById<EditText>(R.id.appsSearch)!!.setText("BANK")
        assertEquals(listOf("СберБизнес: true", "Яндекс Банк: true"), activity.apps())
        activity.click(R.id.backButton)
        assertEquals("Кроме выбранных: 2", activity.text(R.id.homeAppsCap))
    }

    @Test
    fun onlyModeDropsRemovedAppsAndRefusesWithNoneLeft() {
        install("org.example.chat" to "Chat")
        val activity = launch().get()
        LuchPrefs.book = ServerBook().withPastedLinks("vless://id@127.0.0.1:${far.port}?security=none#Local", 0).first
        LuchPrefs.splitMode = SplitMode.ONLY
        // gone.app is selected but not installed, so the start skips it and logs its name.
        LuchPrefs.splitPackages = setOf("org.example.chat", "gone.app")
        activity.click(R.id.homeKnob)
        runStartedService()
        waitFor("tun2socks holds the descriptor") { Androidbind.fd >= 0 }
        assertTrue(LuchLog.asText().contains("Пропущены удалённые приложения: gone.app"))
        // Only the installed package reaches the VPN builder's allowed list.
        assertEquals(listOf("org.example.chat"), ShadowVpnBuilder.allowed)
        activity.click(R.id.homeKnob)
        waitFor("the tunnel is down") { !LuchVpnService.isActive() }

        // With every selected package gone, the connect is refused and the missing names are shown
        // under the knob.
        LuchPrefs.splitPackages = setOf("gone.app")
        activity.click(R.id.homeKnob)
        runStartedService()
        waitFor("the refusal is shown") {
            activity.text(R.id.homeSubline) == "Все выбранные приложения удалены с телефона: gone.app."
        }
    }
}
