/*
 * Robolectric tests that drive the sign-in, profile and account screens against the Firebase auth,
 * database and storage instances the app uses. setUp starts the app through TestHost, and
 * TestHost.idle() runs between actions so that queued callbacks finish before anything is
 * asserted. profileTab, emailDialog and snackbars are shared helpers. They open the profile tab,
 * fill in and submit the e-mail dialog, and collect the snackbar texts shown in an activity. The
 * tests cover e-mail registration and sign-in and their refusals, as well as Google and Facebook
 * results delivered through the activity result. They also cover name, password and camera avatar
 * changes, and signing out and deleting the account.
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
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var app: Application
    /**
     * A getter, so every use reads the current FirebaseAuth instance rather than one captured
     * before setUp.
     */
    private val auth get() = FirebaseAuth.getInstance()
    // Accounts of the auth stand-in outlive a test: every test takes a new address.
    private val email = "cook-${java.util.UUID.randomUUID()}@example.com"

    @Before
    fun setUp() {
        app = TestHost.start()
    }

    private fun profileTab(): HomeActivity {
        // setup() takes the activity through create, start and resume, and the idle call lets its
        // first loads finish before the tab changes.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestHost.idle()
        // Tab index 4 is the profile tab; the tests expect tab 0 to be selected again after a
        // sign-in succeeds.
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(4)!!.select()
        TestHost.idle()
        return home
    }

    /** Opens the e-mail dialog with [button] and fills in the fields that are shown. */
    private fun emailDialog(home: Activity, button: Int, email: String, password: String, name: String = "") {
        home.findViewById<View>(button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.textEmail).setText(email)
        dialog.findViewById<EditText>(R.id.textPassword).setText(password)
        dialog.findViewById<EditText>(R.id.textUsername).setText(name)
        dialog.findViewById<View>(R.id.registerButton).performClick()
        TestHost.idle()
        // The dialog must have closed even when the input is refused; the refusal then appears as
        // a snackbar on the activity.
        assertFalse(dialog.isShowing)
    }

    private fun snackbars(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            // Matches the Material snackbar text view by id; texts come out in view-tree order,
            // which is why callers read last() for the newest message.
            if (v is TextView && v.id == com.google.android.material.R.id.snackbar_text) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    @Test
    fun registersByEmailThenTheProfileTabShowsOwnRecipesWithRatingsAndHearts() {
        val home = profileTab()
        emailDialog(home, R.id.buttonRegister, email, "secret1", "Anna Koval")
        val user = auth.currentUser!!
        assertEquals("Anna Koval", user.displayName)
        val tabs = home.findViewById<TabLayout>(R.id.tabs)
        // A successful registration switches the home screen back to tab 0.
        assertTrue(tabs.getTabAt(0)!!.isSelected)

        // The 18th and 22nd shipped recipes are this user's; 18 has two reviews, 22 is a favourite.
        HomeActivity.recipes = ArrayList(HomeActivity.recipes!!.map {
            // Rewrites the recipes owned by the fixed uid to the new user's uid, with 0 votes and
            // rating "0", so the profile lists them as this user's.
            if (it.uid != "user-anna-01") it else Recipe(it.number, it.numArray, it.title, it.ingredients,
                it.directions, it.description, it.info, it.category, it.subcategory, it.type, user.uid, it.author, 0, "0")
        })
        // Two reviews with 5 and 4 stars give 2 votes and an average of (5 + 4) / 2 = 4.5, which
        // the first card must show.
        FirebaseDatabase.getInstance().reference.child("posts").child("short-user-posts").child("555529")
            .setValue(mapOf("u1" to mapOf("starCount" to 5L), "u2" to mapOf("starCount" to 4L)))
        // Stored with commit(), so the value is on disk before the tab reloads.
        home.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", "555534").commit()
        tabs.getTabAt(4)!!.select()
        TestHost.idle()

        val list = home.findViewById<RecyclerView>(R.id.recycle)
        // Position 0 holds the profile header, and the recipe cards start at position 1.
        val header = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Anna Koval", header.findViewById<TextView>(R.id.nameAvatar).text.toString())
        val first = list.findViewHolderForAdapterPosition(1)!!.itemView
        val second = list.findViewHolderForAdapterPosition(2)!!.itemView
        fun card(v: View) = listOf(R.id.textTitle, R.id.textKol, R.id.textMark).map { v.findViewById<TextView>(it).text.toString() } +
            shadowOf(v.findViewById<ImageView>(R.id.buttonFavor).drawable).createdFromResId
        // 555529 is not in the favourites yet, so its card shows the outline heart.
        assertEquals(listOf("Pork with prunes", "2", "4.5", R.drawable.ic_heart_outline_black_24dp), card(first))
        assertEquals(listOf("Oatmeal with banana and honey", "0", "0", R.drawable.ic_heart_black_24dp), card(second))

        first.findViewById<View>(R.id.buttonFavor).performClick()
        second.findViewById<View>(R.id.buttonFavor).performClick()
        TestHost.idle()
        // Tapping both hearts adds 555529 and removes 555534, so the stored list becomes just
        // "555529".
        assertEquals("555529", home.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).getString("numbers", null))
        var mirrored: Any? = null
        // The same list must also be written under Favorites/<uid> in the database.
        FirebaseDatabase.getInstance().reference.child("Favorites").child(user.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { mirrored = snapshot.value }
                override fun onCancelled(error: DatabaseError) {}
            })
        TestHost.idle()
        // The single-value read only returns after idle(), which is why mirrored starts out null.
        assertEquals("555529", mirrored)

        header.findViewById<View>(R.id.editButton).performClick()
        assertEquals(AccountActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.floatingActionButton).performClick()
        assertEquals(SendRecipeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun emailDialogsRefuseEmptyFieldsAndAWrongPasswordThenSignIn() {
        // Creates the account and signs out, so that the wrong-password case hits a real account.
        auth.createUserWithEmailAndPassword(email, "right1")
        auth.signOut()
        val home = profileTab()
        fun refused(button: Int, email: String, password: String, name: String, error: String) {
            emailDialog(home, button, email, password, name)
            assertEquals(error, snackbars(home).last())
        }
        // Each refusal checks one missing field in the order email, then password, then user name.
        // The user-name check only applies to registration.
        refused(R.id.buttonRegister, "", "", "", home.getString(R.string.textNoEmail))
        refused(R.id.buttonRegister, "new@example.com", "", "", home.getString(R.string.textNoPassword))
        refused(R.id.buttonRegister, "new@example.com", "secret1", "", home.getString(R.string.textNoUsername))
        refused(R.id.buttonEmailEnter, "", "", "", home.getString(R.string.textNoEmail))
        refused(R.id.buttonEmailEnter, email, "", "", home.getString(R.string.textNoPassword))
        // The text comes from the auth error itself, not from a string resource.
        refused(R.id.buttonEmailEnter, email, "wrong1", "",
            "The password is invalid or the user does not have a password.")
        assertNull(auth.currentUser)

        // The spaces around the address pass only if the screen trims the input before signing in,
        // since the signed-in address has none.
        emailDialog(home, R.id.buttonEmailEnter, " $email ", "right1")
        assertEquals(email, auth.currentUser!!.email)
        assertTrue(home.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.isSelected)
    }

    @Test
    fun googleAndFacebookSignInsArriveThroughTheActivityResult() {
        var home = profileTab()
        // Firebase rejects the Google credential: the user is told why and stays signed out.
        home.findViewById<View>(R.id.buttonGoogle).performClick()
        // An empty tokenId gives a credential that Firebase refuses, so the only result is the
        // snackbar below.
        val rejected = GoogleSignInAccount.zaa("""{"id":"g0","tokenId":"","email":"g@example.com",
            "expirationTime":"9999999999","obfuscatedIdentifier":"g0","grantedScopes":[]}""")
        // receiveResult answers the sign-in intent the button started, as if that activity had
        // returned the account in the extra.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", rejected))
        TestHost.idle()
        assertEquals(listOf("The supplied auth credential is malformed or has expired."), snackbars(home))
        assertNull(auth.currentUser)

        home.findViewById<View>(R.id.buttonGoogle).performClick()
        val google = shadowOf(home).nextStartedActivityForResult
        val account = GoogleSignInAccount.zaa("""{"id":"g1","tokenId":"google-token-of-AccountTest","email":"g@example.com",
            "expirationTime":"9999999999","obfuscatedIdentifier":"g1","grantedScopes":[]}""")
        shadowOf(home).receiveResult(google.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        TestHost.idle()
        assertEquals(listOf("firebase", "google.com"), auth.currentUser!!.providerData.map { it.providerId })
        // The Google token ends up in the "googlesign" preferences under "id".
        assertEquals("google-token-of-AccountTest", home.getSharedPreferences("googlesign", Context.MODE_PRIVATE).getString("id", null))
        assertTrue(home.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.isSelected)

        auth.signOut()
        // A new home screen is built because sign-in switched the old one away from the profile
        // tab.
        home = profileTab()
        home.findViewById<View>(R.id.buttonFacebookCustom).performClick()
        val facebook = shadowOf(home).nextStartedActivityForResult
        // The Facebook login intent carries its request in a bundle; the result must be built for
        // this same request.
        val request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("facebook-token-of-AccountTest", home.getString(R.string.facebook_app_id), "fb-user", listOf("email"),
            null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        // createTokenResult is reached by reflection and invoked with a null receiver as a static
        // method, giving the Parcelable that the login result extra expects.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        shadowOf(home).receiveResult(facebook.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        TestHost.idle()
        val user = auth.currentUser!!
        assertEquals(listOf("firebase", "facebook.com"), user.providerData.map { it.providerId })
        // The photo URL is built from the Facebook user id "fb-user".
        assertEquals("https://graph.facebook.com/fb-user/picture?type=large", user.photoUrl.toString())
    }

    @Test
    fun accountScreenChangesNamePasswordAndCameraAvatar() {
        auth.createUserWithEmailAndPassword(email, "oldpass")
        val uid = auth.currentUser!!.uid
        // The permission and the camera must both be available before the screen is built, so the
        // camera button can start its activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        TestHost.installCamera()
        val activity = Robolectric.buildActivity(AccountActivity::class.java, Intent(app, AccountActivity::class.java)).setup().get()
        activity.findViewById<EditText>(R.id.name).setText("Chef")
        activity.findViewById<EditText>(R.id.passwordOld).setText("oldpass")
        activity.findViewById<EditText>(R.id.password).setText("newpass")

        activity.findViewById<View>(R.id.textChange).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonCamera).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        // The camera app writes a portrait shot (EXIF: rotate 90) to the Uri it is given.
        val shot = File(app.filesDir, "shot.jpg")
        // A 40 by 30 red JPEG stands in for the photo that gets written.
        shot.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF orientation 6 is ExifInterface.ORIENTATION_ROTATE_90, which maps to a 90 degree
        // turn.
        ExifInterface(shot.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // (written straight to the cache file the provider's Uri names: the host's JDK refuses its file descriptors)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The provider's Uri ends in the file name, so copying into cacheDir under its last
        // segment puts the shot where the screen will read it.
        shot.copyTo(File(app.cacheDir, output.lastPathSegment!!), overwrite = true)
        // The result carries no Intent; the screen has to find the photo through the output Uri it
        // created.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)

        // The done action saves the name, the password and the avatar together.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_done, 0)
        TestHost.idle()
        val user = auth.currentUser!!
        assertEquals("Chef", user.displayName)
        assertEquals("http://localhost/Users/$uid/photo/$uid.jpg", user.photoUrl.toString())
        // getBytes allows up to 1 shl 20 = 1048576 bytes, and .result is read straight away
        // because idle() has already run the upload and download.
        val avatar = FirebaseStorage.getInstance().reference.child("Users/$uid/photo/$uid.jpg").getBytes(1 shl 20).result
        // The 40x30 shot, turned upright by its EXIF orientation.
        val upright = BitmapFactory.decodeByteArray(avatar, 0, avatar.size)
        // Turning the 40x30 image by 90 degrees swaps its sides to 30 wide and 40 high.
        assertEquals(listOf(30, 40), listOf(upright.width, upright.height))
        assertEquals(listOf(activity.getString(R.string.allChangesAccepted)), snackbars(activity))
        auth.signOut()
        // The old password must now fail and the new one must succeed.
        assertFalse(auth.signInWithEmailAndPassword(email, "oldpass").isSuccessful)
        assertTrue(auth.signInWithEmailAndPassword(email, "newpass").isSuccessful)
    }

    @Test
    fun cameraAvatarIsSavedWhenTheScreenWasRecreatedWhileTheCameraWasOpen() {
        auth.createUserWithEmailAndPassword(email, "secret1")
        val uid = auth.currentUser!!.uid
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        TestHost.installCamera()
        val controller = Robolectric.buildActivity(AccountActivity::class.java, Intent(app, AccountActivity::class.java)).setup()
        controller.get().findViewById<View>(R.id.textChange).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonCamera).performClick()
        // The output Uri is read before recreation, while the camera is still the pending
        // activity.
        val output = shadowOf(controller.get()).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The new instance can only find the shot if the output location survives the recreation
        // through the saved state.
        val activity = controller.recreate().get()
        File(app.cacheDir, output.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result goes straight to the recreated instance with request code 0 and no data.
        shadowOf(activity).callOnActivityResult(0, Activity.RESULT_OK, null)

        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_done, 0)
        TestHost.idle()
        assertEquals("http://localhost/Users/$uid/photo/$uid.jpg", auth.currentUser!!.photoUrl.toString())
        assertEquals(listOf(activity.getString(R.string.allChangesAccepted)), snackbars(activity))
    }

    @Test
    fun accountScreenSignsOutAndDeletesTheAccountAfterItsPassword() {
        auth.createUserWithEmailAndPassword(email, "secret1")
        var activity = Robolectric.buildActivity(AccountActivity::class.java, Intent(app, AccountActivity::class.java)).setup().get()
        activity.findViewById<View>(R.id.textSignOut).performClick()
        // Confirming the dialog signs out and closes the screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonOk).performClick()
        TestHost.idle()
        assertNull(auth.currentUser)
        assertTrue(activity.isFinishing)

        auth.signInWithEmailAndPassword(email, "secret1")
        activity = Robolectric.buildActivity(AccountActivity::class.java, Intent(app, AccountActivity::class.java)).setup().get()
        activity.findViewById<View>(R.id.textDelete).performClick()
        // Confirming the delete dialog opens a second dialog that asks for the password.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonOk).performClick()
        val passwordDialog = ShadowDialog.getLatestDialog()
        passwordDialog.findViewById<EditText>(R.id.textPassword).setText("wrong1")
        passwordDialog.findViewById<View>(R.id.registerButton).performClick()
        TestHost.idle()
        assertEquals(listOf("The password is invalid or the user does not have a password."), snackbars(activity))
        // A wrong password shows the auth error and leaves both the account and the screen in
        // place.
        assertTrue(auth.currentUser != null && !activity.isFinishing)
        passwordDialog.findViewById<EditText>(R.id.textPassword).setText("secret1")
        passwordDialog.findViewById<View>(R.id.registerButton).performClick()
        TestHost.idle()
        assertNull(auth.currentUser)
        assertTrue(activity.isFinishing)
        // The account is gone, so the old password can no longer sign in.
        assertFalse(auth.signInWithEmailAndPassword(email, "secret1").isSuccessful)
    }
}
