package com.seltaria.multicookerrecipes

import android.app.Application
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * What each test starts from: the host as a device gives it (the default FirebaseApp started, as
 * FirebaseInitProvider does), signed out, an empty database, nothing bought, no shopping list.
 */
object TestHost {
    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        FirebaseAuth.getInstance().signOut()
        FirebaseDatabase.getInstance().reference.setValue(null)
        BillingClient.testPurchase(null)
        File("data/data/${app.packageName}/shoplist.json").delete()
        HomeActivity.recipes = null
        idle()
        return app
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
