package com.zalroria.manunited

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalroria.manunited.activities.MainActivity
import com.zalroria.manunited.activities.SplashActivity
import com.zalroria.manunited.services.AppNetworkService
import com.zalroria.manunited.services.ServiceGenerator
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.squareup.picasso.PicassoProvider
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import portal.PortalServer

/**
 * Runs a test against the portal stand-in: starts it, points the app at it with the `portal.url`
 * setting and creates the manifest's Picasso provider (the host's part). waitUntil runs the main
 * looper until the answers have arrived.
 */
abstract class PortalTest {
    lateinit var portal: PortalServer

    @Before
    fun startPortal() {
        portal = PortalServer()
        portal.start()
        System.setProperty("portal.url", portal.url)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopPortal() {
        portal.stop()
        System.clearProperty("portal.url")
    }

    /** Launches the app as the launcher does and follows the splash to the main screen. */
    fun launchApp(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /** The club tab's list, once its first page shows. */
    fun clubList(main: MainActivity): RecyclerView {
        lateinit var list: RecyclerView
        waitUntil {
            val club = main.supportFragmentManager.findFragmentByTag(R.id.news.toString())
                ?.childFragmentManager?.fragments
                ?.firstOrNull { it.arguments?.getString("news_tag") == "manchester united" }
            list = club?.view?.findViewById(R.id.news_recycler_view) ?: return@waitUntil false
            list.visibility == View.VISIBLE
        }
        return list
    }

    /** The portal's settings answer, as the app saves it. */
    fun portalSettings(): JsonObject =
        JsonParser.parseString(URL("${portal.url}/via/api/v5/settings").readText()).asJsonObject

    /** A URL where nothing listens: the portal is down. */
    fun closedPortUrl() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

    fun api(): AppNetworkService = ServiceGenerator.createService(AppNetworkService::class.java)

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
