package com.seltaria.multicookerrecipes

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.android.billingclient.api.BillingClient
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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
        // FileProvider keeps its roots for the whole process, but each test has its own data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        // So does Material's SnackbarManager: a snackbar an earlier test left current would hold back
        // this test's first one for as long as the earlier one had not been garbage-collected.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        HomeActivity.recipes = null
        idle()
        return app
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val opened = ArrayList<ActivityController<*>>()

    /** Starts an activity as the system does; close() ends it after the test. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        opened.add(controller)
        idle()
        return controller.get()
    }

    /** Ends what launch() started, so its late database callbacks touch no window. */
    fun close() {
        opened.asReversed().forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /** A camera app on the device, so the photo dialogs' camera button starts it. */
    fun installCamera() {
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), info)
    }

    /** How many value listeners the database still holds: a closed screen should leave none of its own. */
    fun listenerCount(): Int {
        val field = FirebaseDatabase::class.java.getDeclaredField("registrations")
        field.isAccessible = true
        return (field.get(FirebaseDatabase.getInstance()) as List<*>).size
    }

    /** The value at a database path, as one read gives it. */
    fun databaseValue(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }
}
