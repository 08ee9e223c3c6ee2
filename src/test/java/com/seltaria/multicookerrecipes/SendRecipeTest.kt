package com.seltaria.multicookerrecipes

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SendRecipeTest {
    private lateinit var app: Application
    private lateinit var activity: SendRecipeActivity

    @Before
    fun setUp() {
        app = TestHost.start()
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("cook-${java.util.UUID.randomUUID()}@example.com", "secret1")
        auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Cook").build())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The intent AccountFragment's add button starts (HomeActivity.openSendRecipe).
        activity = Robolectric.buildActivity(SendRecipeActivity::class.java, Intent(app, SendRecipeActivity::class.java)).setup().get()
        TestHost.idle()
    }

    /** Taps the photo, picks the gallery and answers with a JPEG file. */
    private fun pickPhoto(): File {
        val file = File(app.cacheDir, "dish.jpg")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it) }
        activity.findViewById<View>(R.id.imageRecipe).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonGallery).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        TestHost.idle()
        return file
    }

    private fun send(): String {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_done, 0)
        TestHost.idle()
        return snackbar()
    }

    private fun snackbar(): String {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v.id == com.google.android.material.R.id.snackbar_text) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts.last()
    }

    private fun button(text: Int): Button {
        fun find(v: View): Button? = when {
            v is Button && v.text.toString() == activity.getString(text) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)!!
    }

    /** Types into row [index] of a list of rows, as a user taps the row and types. */
    private fun type(rows: Int, index: Int, text: String) {
        val field = activity.findViewById<LinearLayout>(rows).getChildAt(index).findViewById<EditText>(R.id.editTextIng)
        field.requestFocus()
        field.setText(text)
    }

    private fun stored(path: String) = FirebaseStorage.getInstance()
        .getReferenceFromUrl(activity.getString(R.string.database_name)).child(path).getBytes(1 shl 20)

    @Test
    fun sendsTitleIngredientsStepsAndPhotoToStorage() {
        activity.findViewById<EditText>(R.id.textTitle).setText("Millet soup")
        type(R.id.layoutIngredients, 0, "Millet")
        button(R.string.labelAddIngredient).performClick()
        type(R.id.layoutIngredients, 1, "Water")
        type(R.id.layoutDirections, 0, "Rinse the millet")
        button(R.string.labelAddStep).performClick()
        type(R.id.layoutDirections, 1, "Cook for 30 minutes")
        val photo = pickPhoto()

        assertEquals(activity.getString(R.string.textSendSuccesfull), send())
        assertArrayEquals(photo.readBytes(), stored("NewRecipes/Image/Millet soup.jpg").result)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("Millet soup\r\nIngredients:\r\n\r\nMillet\r\nWater\r\n\r\nDirections:\r\n\r\n" +
            "1. Rinse the millet\r\n2. Cook for 30 minutes\r\n\r\nCook\r\n$uid\r\n",
            String(stored("NewRecipes/Text/Millet soup.txt").result))
    }

    @Test
    fun refusesWithNoTitleNoPhotoOrNoConnection() {
        assertEquals(activity.getString(R.string.noEnterTitleRecipe), send())
        activity.findViewById<EditText>(R.id.textTitle).setText("Refused soup")
        assertEquals(activity.getString(R.string.noPhoto), send())
        pickPhoto()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertEquals(activity.getString(R.string.noInternetConnection), send())
        assertFalse(stored("NewRecipes/Image/Refused soup.jpg").isSuccessful)
        assertFalse(stored("NewRecipes/Text/Refused soup.txt").isSuccessful)
    }
}
