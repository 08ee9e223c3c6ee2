package com.seltaria.multicookerrecipes

import android.app.Application
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * What each test starts from: the host as a device gives it (the default FirebaseApp and the
 * Facebook SDK started, as their init providers do: Robolectric creates providers only on use),
 * with no accounts, an empty database, nothing bought, no shopping list.
 */
object TestHost {
    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        // A new FirebaseApp, as in a new process: the stand-ins' accounts and database start empty.
        FirebaseApp.getApps(app).forEach { it.delete() }
        FirebaseApp.initializeApp(app)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        BillingClient.testPurchase(null)
        File("data/data/${app.packageName}/shoplist.json").delete()
        HomeActivity.recipes = null
        idle()
        return app
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
