/*
 * Robolectric tests of sending a user's recipe. setUp signs up a new FirebaseAuth user named Cook,
 * grants the storage read permission and builds SendRecipeActivity. The helpers type into the
 * title, ingredient and step rows, hand in a photo through the gallery or camera dialog, tap the
 * done action and read the snackbar text. Each test then checks the snackbar message and the files
 * under NewRecipes/Image and NewRecipes/Text in FirebaseStorage. Those files are named by the
 * title and the sender's uid.
 */
package com.seltaria.multicookerrecipes

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SendRecipeTest {
    private lateinit var app: Application
    private lateinit var controller: ActivityController<SendRecipeActivity>
    private lateinit var activity: SendRecipeActivity

    @Before
    fun setUp() {
        app = TestHost.start()
        val auth = FirebaseAuth.getInstance()
        // A random address makes each run sign up a new user; the display name Cook is the one
        // expected at the end of the uploaded text.
        auth.createUserWithEmailAndPassword("cook-${java.util.UUID.randomUUID()}@example.com", "secret1")
        auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Cook").build())
        // The permission is granted before the activity is built, so the screen finds it already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The intent AccountFragment's add button starts (HomeActivity.openSendRecipe).
        controller = Robolectric.buildActivity(SendRecipeActivity::class.java, Intent(app, SendRecipeActivity::class.java)).setup()
        activity = controller.get()
        TestHost.idle()
    }

    /** Taps the photo, picks the gallery and answers with a JPEG file, as the Uri [uri] makes of it. */
    private fun pickPhoto(uri: (File) -> Uri = { Uri.fromFile(it) }): File {
        // The 40 by 30 green JPEG written here is later compared byte for byte with the upload, so
        // the screen must send the file's bytes unchanged.
        val file = File(app.cacheDir, "dish.jpg")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it) }
        activity.findViewById<View>(R.id.imageRecipe).performClick()
        // The latest dialog is the photo source dialog opened by tapping the image.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonGallery).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // receiveResult answers the pending pick request with RESULT_OK and the photo's Uri as its
        // data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri(file)))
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
            // The material library's snackbar_text id is searched over the whole window tree;
            // last() throws when no snackbar is shown, which fails the test.
            if (v is TextView && v.id == com.google.android.material.R.id.snackbar_text) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts.last()
    }

    private fun button(text: Int): Button {
        fun find(v: View): Button? = when {
            // Buttons are matched by their resource text, depth first, and the first match wins;
            // the !! fails when none is found.
            v is Button && v.text.toString() == activity.getString(text) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)!!
    }

    /** Types into row [index] of a list of rows, as a user taps the row and types. */
    private fun type(rows: Int, index: Int, text: String) {
        // Ingredient rows and step rows both hold their field under editTextIng, so one helper
        // serves both lists.
        val field = activity.findViewById<LinearLayout>(rows).getChildAt(index).findViewById<EditText>(R.id.editTextIng)
        field.requestFocus()
        field.setText(text)
    }

    /**
     * getBytes allows at most 1 shl 20, which is 1,048,576 bytes, and returns a Task; the tests
     * read its result or only whether it succeeded.
     */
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
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertArrayEquals(photo.readBytes(), stored("NewRecipes/Image/Millet soup_$uid.jpg").result)
        // Expected text, with CRLF line ends: the title, the Ingredients heading and a blank line,
        // one ingredient per line, a blank line, the Directions heading and a blank line, steps
        // numbered from 1, a blank line, then the display name and the uid.
        val text = "Millet soup\r\nIngredients:\r\n\r\nMillet\r\nWater\r\n\r\nDirections:\r\n\r\n" +
            "1. Rinse the millet\r\n2. Cook for 30 minutes\r\n\r\nCook\r\n$uid\r\n"
        assertEquals(text, String(stored("NewRecipes/Text/Millet soup_$uid.txt").result))

        // Another cook sends a recipe of the same title: the first one's stays as it was. (The first
        // screen's snackbar times out first, so the second's is not queued behind it.)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // A second user signs up, but uid still holds the first user's, so the last assertion
        // reads the first cook's file.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cook-${java.util.UUID.randomUUID()}@example.com", "secret1")
        activity = Robolectric.buildActivity(SendRecipeActivity::class.java, Intent(app, SendRecipeActivity::class.java)).setup().get()
        activity.findViewById<EditText>(R.id.textTitle).setText("Millet soup")
        pickPhoto()
        assertEquals(activity.getString(R.string.textSendSuccesfull), send())
        assertEquals(text, String(stored("NewRecipes/Text/Millet soup_$uid.txt").result))
    }

    @Test
    fun sendsACameraPhotoTakenAcrossARecreationUnderATitleWithASlash() {
        TestHost.installCamera()
        activity.findViewById<View>(R.id.imageRecipe).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonCamera).performClick()
        // EXTRA_OUTPUT is the Uri the camera app is asked to write the photo to.
        val output = shadowOf(activity).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The screen is recreated while the camera app is open.
        activity = controller.recreate().get()
        // The photo file is written only after recreation, under the Uri's last path segment in
        // the cache dir, so the new activity instance must still know where the photo is.
        File(app.cacheDir, output.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Request code 0 and a null data intent, as a camera returns when it has written to
        // EXTRA_OUTPUT.
        shadowOf(activity).callOnActivityResult(0, Activity.RESULT_OK, null)
        // Once a photo is shown, the layoutWithText view is expected to be invisible.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.layoutWithText).visibility)

        activity.findViewById<EditText>(R.id.textTitle).setText("Soup 1/2")
        assertEquals(activity.getString(R.string.textSendSuccesfull), send())
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The slash in the title becomes an underscore in the stored names, "Soup 1/2" giving
        // "Soup 1_2", while the text file keeps the title as typed.
        val image = stored("NewRecipes/Image/Soup 1_2_$uid.jpg").result
        // The decoded upload must be 40 pixels wide, the width of the bitmap the camera step
        // wrote.
        assertEquals(40, BitmapFactory.decodeByteArray(image, 0, image.size).width)
        assertTrue(String(stored("NewRecipes/Text/Soup 1_2_$uid.txt").result).startsWith("Soup 1/2\r\n"))
    }

    @Test
    fun sendsAPhotoPickedFromAProviderWithoutAFilePath() {
        activity.findViewById<EditText>(R.id.textTitle).setText("Pumpkin porridge")
        // The picking app answers with its provider's content Uri, which has no data column.
        // (its bytes handed over as a stream: the host's JDK refuses the provider's file descriptors)
        val photo = pickPhoto { FileProvider.getUriForFile(app, "com.seltaria.multicookerrecipes.provider", it)
            .also { uri -> shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { it.inputStream() } } }
        assertEquals(activity.getString(R.string.textSendSuccesfull), send())
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertArrayEquals(photo.readBytes(), stored("NewRecipes/Image/Pumpkin porridge_$uid.jpg").result)
    }

    @Test
    fun refusesWithNoTitleNoPhotoOrNoConnection() {
        // The checks come in this order: title first, then photo, then connection, each with its
        // own message.
        assertEquals(activity.getString(R.string.noEnterTitleRecipe), send())
        activity.findViewById<EditText>(R.id.textTitle).setText("Refused soup")
        assertEquals(activity.getString(R.string.noPhoto), send())
        pickPhoto()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is set to a disconnected Wi-Fi network, so the third send is refused.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertEquals(activity.getString(R.string.noInternetConnection), send())
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Nothing was uploaded for the refused recipe, so both downloads fail.
        assertFalse(stored("NewRecipes/Image/Refused soup_$uid.jpg").isSuccessful)
        assertFalse(stored("NewRecipes/Text/Refused soup_$uid.txt").isSuccessful)
    }
}
