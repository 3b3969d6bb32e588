/*
 * Robolectric tests deliver Firebase messaging and instance-id intents the way the push SDK does.
 * deliver asks the package manager for every service in this package that handles the action,
 * creates and starts each one with the intent, and returns their simple class names. The tests
 * then check which services answered and what each one logged under its tag.
 */
package com.telnolor.puzzle

import android.app.Service
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushServicesTest {

    // starts every service the manifest registers for the action, as the push SDK does
    @Suppress("UNCHECKED_CAST")
    private fun deliver(intent: Intent): List<String> {
        val app = RuntimeEnvironment.getApplication()
        // Setting the package keeps the query to the app's own manifest entries.
        val services = app.packageManager.queryIntentServices(intent.setPackage(app.packageName), 0).map { it.serviceInfo.name }
        // Each service is created and sent the intent once, with flags 0 and start id 1.
        services.forEach { Robolectric.buildService(Class.forName(it) as Class<Service>, intent).create().startCommand(0, 1) }
        return services.map { it.substringAfterLast('.') }
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun receivedMessageIsLoggedWithItsSender() {
        val services = deliver(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-42"))
        assertEquals(listOf("MyFirebaseMessagingService"), services)
        assertEquals(listOf("From: sender-42"), logs("FCM Service"))
    }

    @Test
    fun newTokenIsLoggedByBothInstanceIdServices() {
        val services = deliver(Intent("com.google.firebase.INSTANCE_ID_EVENT"))
        assertEquals(setOf("MyFirebaseInstanceIDService", "FirebaseIDService"), services.toSet())
        // Both services are expected to log the token that the instance-id API currently returns.
        val logged = listOf("Refreshed token: " + FirebaseInstanceId.getInstance().getToken())
        assertEquals(logged, logs("MyFirebaseIIDService"))
        assertEquals(logged, logs("FirebaseIDService"))
    }
}
