/*
 * Tests config fetching and picture downloads in ConfigRepository against a MockWebServer whose
 * dispatcher answers by path. The companion object holds the server, the response currently served
 * for /config and a per-path request counter. These are shared by every test in the class, so
 * counts add up across tests, and each download test uses a path of its own. The server starts
 * lazily and publishes its address through a system property, which must happen before
 * ConfigRepository first reads it. Async results are collected into a list or builder and polled
 * with TestPictures.runUntil until they appear or the time runs out.
 */
package com.telnolor.puzzle.config

import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.TestPictures
import com.telnolor.puzzle.TestSupport
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** ConfigRepository fixes its URLs on first use, so this class points it at its own MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryHttpTest {
    companion object {
        @Volatile var configResponse = MockResponse()
        /**
         * Request count per path with the query string dropped; a concurrent map because server
         * threads write it while the test thread reads it.
         */
        val requests = ConcurrentHashMap<String, Int>()
        val server by lazy {
            MockWebServer().apply {
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse {
                        val path = request.path.substringBefore('?')
                        // merge returns the new total, so the first request for a path sees 1;
                        // /flaky.svg uses this to drop the first connection and serve the SVG on
                        // the second.
                        val count = requests.merge(path, 1, Int::plus)!!
                        // /config returns whatever configResponse holds, /flaky.svg fails once and
                        // then succeeds, /missing.svg is always a 404 with an HTML body, and any
                        // other path gets an empty 200 body.
                        return when (path) {
                            "/config" -> configResponse
                            "/flaky.svg" -> if (count == 1) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                                            else MockResponse().setBody(TestPictures.SVG)
                            "/missing.svg" -> MockResponse().setResponseCode(404).setBody("<html>Not Found</html>")
                            else -> MockResponse().setBody("")
                        }
                    }
                }
                start()
                // The root URL, with its trailing slash trimmed, is published as telnolor.server
                // for the app code to build its URLs from.
                System.setProperty("telnolor.server", url("/").toString().trimEnd('/'))
            }
        }
    }

    @Before
    fun pointAppAtMockServer() {
        // Reading the lazy property is enough to start the server and set the property; the value
        // itself is unused.
        server
    }

    /**
     * Serves response on /config, runs one fetch and returns its outcome as text: "true" or
     * "false" for the emitted value, or "error" if the call fails. The builder stays empty if
     * nothing arrives within three seconds.
     */
    private fun fetchAppConfig(response: MockResponse): String {
        configResponse = response
        val result = StringBuilder()
        AppConfigManager.fetchConfig().subscribe({ result.append(it) }, { result.append("error") })
        TestPictures.runUntil(3000) { result.isNotEmpty() }
        return result.toString()
    }

    @Test
    fun appConfigFetchStoresConfigKeepsItOnEmptyBodyAndFailsOnNetworkError() {
        // A valid body is applied to AppConfigManager.config and also saved to
        // PolySharedPreference.appConfig.
        assertEquals("true", fetchAppConfig(MockResponse().setBody("""{"video_config":{"min_ad_interval":42}}""")))
        assertEquals(42, AppConfigManager.config!!.video_config!!.min_ad_interval)
        assertTrue(PolySharedPreference.appConfig.contains("42"))

        // An empty body counts as success, an unparsable body as false, and a dropped connection
        // as an error; none of the three replaces the stored 42.
        assertEquals("true", fetchAppConfig(MockResponse().setBody("")))
        assertEquals("false", fetchAppConfig(MockResponse().setBody("{")))
        assertEquals("error", fetchAppConfig(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)))
        assertEquals(42, AppConfigManager.config!!.video_config!!.min_ad_interval)
    }

    @Test
    fun aCorruptStoredConfigFallsBackToTheBundledDefault() {
        // Clears the in-memory config so getOrLoadConfig has to read storage, which holds
        // truncated JSON; the bundled default then supplies a min_ad_interval of 15.
        AppConfigManager.setConfig(null)
        PolySharedPreference.appConfig = "{\"video_config\":"
        assertEquals(15, AppConfigManager.getOrLoadConfig().video_config!!.min_ad_interval)
    }

    @Test
    fun downloadRetriesAfterFailureAndWritesColourAndGreyFiles() {
        val url = server.url("/flaky.svg").toString()
        val color = File(TestPictures.dir("color"), "flaky.svg")
        // The first call returns a stream to subscribe to; a second call for the same url while it
        // is pending returns null.
        val download = ConfigRepository.downloadFile(url, color.path)!!
        assertNull("a second download of a pending url", ConfigRepository.downloadFile(url, color.path))

        val done = mutableListOf<String>()
        download.subscribe { done += it }
        TestPictures.runUntil(5000) { done.isNotEmpty() }
        assertEquals(listOf(url), done)
        // Two requests: the dispatcher drops the first connection and serves the second, so a
        // failed download is retried.
        assertEquals(2, requests["/flaky.svg"])
        assertEquals(TestPictures.SVG, color.readText())
        // A grey copy is written to the gray folder alongside the colour file, with its fills
        // turned grey.
        assertTrue(File(TestPictures.dir("gray"), "flaky.svg").readText().contains("#888888"))
        // A finished url is removed from pendingUrls, so a later call for it is accepted again.
        assertFalse(ConfigRepository.pendingUrls.contains(url))
    }

    @Test
    fun zeroLengthDownloadIsRetriedAndGetsNoGreyCopy() {
        // An empty 200 body comes from the dispatcher's fallback branch.
        val url = server.url("/empty.svg").toString()
        val done = mutableListOf<String>()
        ConfigRepository.downloadFile(url, File(TestPictures.dir("color"), "empty.svg").path)!!.subscribe({ done += it }, { })
        // Waits for a second request rather than for completion, since no emission is expected;
        // the empty error handler stops a failure from reaching RxJava as unhandled.
        TestPictures.runUntil(5000) { (requests["/empty.svg"] ?: 0) >= 2 }
        assertTrue(requests["/empty.svg"]!! >= 2)
        assertEquals(emptyList<String>(), done)
        // No grey copy is made from an empty file.
        assertFalse(File(TestPictures.dir("gray"), "empty.svg").exists())
    }

    @Test
    fun aNotFoundPictureIsRetriedThenFailsWithNothingSaved() {
        val url = server.url("/missing.svg").toString()
        val color = File(TestPictures.dir("color"), "missing.svg")
        val result = mutableListOf<String>()
        ConfigRepository.downloadFile(url, color.path)!!.subscribe({ result += it }, { result += "error" })
        TestPictures.runUntil(10000) { result.isNotEmpty() }
        assertEquals(listOf("error"), result)
        // Four requests means three retries after the first 404 before the error reaches the
        // subscriber; nothing is left at the colour path.
        assertEquals(4, requests["/missing.svg"])
        assertFalse(color.exists())
    }
}
