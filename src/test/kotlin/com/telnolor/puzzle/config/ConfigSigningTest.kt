/*
 * Checks config fetching against TestSupport.server. The app's own fetch succeeds and applies a
 * min_ad_interval of 20. Two hand-built POSTs then show that the server accepts only an access key
 * matching the sent fields. signParams derives the key from the params, and the key is appended to
 * configUrl.
 */
package com.telnolor.puzzle.config

import com.telnolor.puzzle.TestSupport
import com.telnolor.puzzle.model.DataAppConfigParams
import okhttp3.FormBody
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the stand-in server, which checks the access key the way the real one does. */
@RunWith(RobolectricTestRunner::class)
class ConfigSigningTest {

    @Test
    fun serverSendsTheConfigForTheAppsAccessKeyOnly() {
        TestSupport.server
        val results = mutableListOf<Boolean>()
        AppConfigManager.fetchConfig().subscribe { results += it }
        TestSupport.runFor(1000)
        assertEquals(listOf(true), results)
        assertEquals(20, AppConfigManager.config!!.video_config!!.min_ad_interval)

        // The POST body sends timestamp 1 to match these params; signing a copy with timestamp 2
        // gives a key that no longer matches the body, so the server answers 403.
        val params = DataAppConfigParams("Android_AnTelnoLor", "1.0", 1L, "ui_params_config,video_config,iap_config")
        fun post(accessKey: String) = ConfigRepository.httpClient.newCall(Request.Builder()
            .url(ConfigRepository.configUrl + accessKey)
            .post(FormBody.Builder().add("client_name", params.client_name!!).add("client_version", params.client_version!!)
                .add("timestamp", "1").add("category", params.category!!).build())
            .build()).execute().use { it.code() }
        assertEquals(200, post(ConfigRepository.signParams(params)))
        assertEquals(403, post(ConfigRepository.signParams(params.copy(timestamp = 2L))))
    }
}
