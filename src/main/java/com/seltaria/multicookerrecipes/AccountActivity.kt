/*
 * Lets a signed-in Firebase user change their display name, password and avatar, sign out, or
 * delete the account. onCreate fills the form from the current user and hides the password fields
 * when any linked provider is Google or Facebook. Edits and image picks set hasPendingChanges,
 * which the toolbar save item checks before saveProfile does anything. An avatar comes from the
 * gallery (result code 1) or the camera (result code 0), and photoUri carries the chosen image
 * from onActivityResult to saveProfile, which downsamples, rotates, compresses and uploads it to
 * Firebase Storage before updating the photo, name and password. Deleting re-authenticates with a
 * password, a Facebook token or a stored Google ID token first, and signing out clears Firebase,
 * Facebook and, while the GoogleApiClient connected in onStart is still connected, Google sign-in.
 */
package com.seltaria.multicookerrecipes

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.joooonho.SelectableRoundedImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AccountActivity : AppCompatActivity() {
    private var context: Context = this@AccountActivity
    private lateinit var toolbar: Toolbar
    private lateinit var googleApiClient: GoogleApiClient
    /**
     * Set once in onCreate from the current Firebase user; the user property and every profile,
     * password and delete call go through this reference.
     */
    private lateinit var firebaseUser: FirebaseUser
    private lateinit var nameField: EditText
    /**
     * Kept in a field because the nested callbacks in updatePassword read it twice, once to set
     * the password and again to re-authenticate with it.
     */
    private var newPassword: String = ""
    private lateinit var newPasswordField: EditText
    private lateinit var oldPasswordField: EditText
    /**
     * The image to upload: a file URI for camera shots (first the capture target, then the
     * recompressed copy) or the gallery's content URI; it survives recreation through
     * onSaveInstanceState.
     */
    private var photoUri: Uri? = null
    /**
     * saveProfile decodes and uploads photoUri only when this is true; a successful gallery pick
     * or camera shot sets it, and nothing in this class sets it back to false.
     */
    private var imagePicked: Boolean = false
    /**
     * True when any linked provider is Google or Facebook; it hides the password fields, turns
     * updatePassword into a no-op and selects the token-based delete branches.
     */
    private var isSocialLogin: Boolean = false
    /**
     * Gate for saveProfile: edits to the name or new-password field and image picks set it;
     * updateDisplayName, updatePassword and a successful photo update clear it.
     */
    private var hasPendingChanges: Boolean = false
    private lateinit var avatarImage: SelectableRoundedImageView
    private lateinit var imageSourceDialog: Dialog
    /**
     * Chooses between the Facebook and the Google re-authentication branch when a social account
     * is deleted.
     */
    private var isFacebookUser: Boolean = false
    private lateinit var loadingPanel: RelativeLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        // The camera's file is kept across a recreation while the camera app is open.
        photoUri = savedInstanceState?.getParcelable("photoUri")
        context = this@AccountActivity
        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitleTextColor(Color.BLACK)
        toolbar.setTitleTextAppearance(this@AccountActivity, R.style.OpenSansTextAppearance)
        toolbar.setTitle(R.string.textUserEdit)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // Stays hidden until saveProfile starts an avatar upload, which shows it and hides it
        // again when the upload chain completes.
        loadingPanel = findViewById(R.id.loadingPanel)
        loadingPanel.visibility = View.INVISIBLE

        val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
        // The screen requires a signed-in user; if there is none, the !! throws and the activity
        // fails to start.
        firebaseUser = firebaseAuth.currentUser!!
        // Configure sign-in with the web client ID so Google credentials can be used with Firebase
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleApiClient = GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build()

        nameField = findViewById(R.id.name)
        // The name is filled in before the watcher is attached, so this initial text does not
        // count as a change.
        nameField.setText(firebaseUser.displayName)
        nameField.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Any keystroke counts as a change, even one that puts back the original text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hasPendingChanges = true
            }
        })
        newPasswordField = findViewById(R.id.password)
        oldPasswordField = findViewById(R.id.passwordOld)
        newPasswordField.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hasPendingChanges = true
            }
        })
        val textPassword: TextView = findViewById(R.id.textPassword)
        val textOldPassword: TextView = findViewById(R.id.textOldPassword)
        // A user linked to several providers counts as social if any one of them is Google or
        // Facebook, and the password fields then stay hidden for the life of this activity.
        for (profile in firebaseUser.providerData) {
            println(profile.providerId)
            if (profile.providerId == "google.com" || profile.providerId == "facebook.com") {
                newPasswordField.visibility = View.GONE
                textPassword.visibility = View.GONE
                oldPasswordField.visibility = View.GONE
                textOldPassword.visibility = View.GONE
                isSocialLogin = true
                if (profile.providerId == "facebook.com") isFacebookUser = true
            }
        }
        val textEmail: TextView = findViewById(R.id.textEmail)
        textEmail.setText(firebaseUser.email)
        val textChange: TextView = findViewById(R.id.textChange)
        avatarImage = findViewById(R.id.imageRecipe)

        val url = firebaseUser.photoUrl.toString()
        // The avatar bypasses Glide's memory cache and caches only the source data on disk; the
        // empty-avatar drawable shows while it loads.
        Glide.with(this).load(url)
            .apply(
                RequestOptions().placeholder(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.empty_avatar)
                ).circleCrop().dontAnimate().skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
            )
            .into(avatarImage)



        // On Android 6.0 and later, a missing storage read permission is requested first, and the
        // dialog then opens from onRequestPermissionsResult instead of here.
        textChange.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permission = Manifest.permission.READ_EXTERNAL_STORAGE
                val res = checkSelfPermission(permission)
                if (res != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        1
                    )
                    return@setOnClickListener
                }
            }
            showImageSourceDialog()
        }

        // Same flow as the text link, using permission request code 2.
        avatarImage.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permission = Manifest.permission.READ_EXTERNAL_STORAGE
                val res = checkSelfPermission(permission)
                if (res != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        2
                    )
                    return@setOnClickListener
                }
            }
            showImageSourceDialog()
        }


        val textSignOut: TextView = findViewById(R.id.textSignOut)
        textSignOut.setOnClickListener {
            showSignOutDialog()
        }
        val textDelete: TextView = findViewById(R.id.textDelete)
        textDelete.setOnClickListener {
            showDeleteAccountDialog()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Both request codes lead to the image source dialog. Only the first result is checked
        // because exactly one permission is requested, and a denial does nothing.
        when (requestCode) {
            1, 2 -> {
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    showImageSourceDialog()
                }
                return
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_account, menu)
        // The save item calls saveProfile; returning false leaves the click unconsumed, so normal
        // menu handling still runs afterwards.
        menu.getItem(0).setOnMenuItemClickListener {
            try {
                saveProfile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            false
        }
        val saveItem: MenuItem = menu.getItem(0)
        // The whole label is wrapped in a span so the ItemMenuStyle text appearance applies to the
        // menu title.
        val saveTitle = SpannableString(getString(R.string.textSave))
        saveTitle.setSpan(TextAppearanceSpan(context, R.style.ItemMenuStyle), 0, saveTitle.length, 0)
        saveItem.setTitle(saveTitle)
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onCreate so the camera result can still find its target file
        // after the activity is recreated.
        outState.putParcelable("photoUri", photoUri)
    }

    override fun onStart() {
        super.onStart()
        // Connected while the screen is visible so signOutFromFirebase can also sign out of
        // Google; onStop disconnects it.
        googleApiClient.connect()
    }


    override fun onStop() {
        super.onStop()
        googleApiClient.disconnect()
    }

    override fun onPause() {
        // Hides the soft keyboard before the activity loses focus, while currentFocus still has a
        // window token.
        hideKeyboard()
        super.onPause()
    }

    /**
     * Builds a new dialog on each call and stores it in the field so the button listeners can
     * cancel it after they launch the camera or gallery.
     */
    private fun showImageSourceDialog() {
        imageSourceDialog = Dialog(context)
        imageSourceDialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        // requestFeature has to run before setContentView, because Android throws if content has
        // already been added to the window.
        imageSourceDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        imageSourceDialog.setContentView(R.layout.dialog_imagesend)
        imageSourceDialog.setCancelable(true)
        val galleryButton: TextView = imageSourceDialog.findViewById(R.id.buttonGallery)
        val cameraButton: TextView = imageSourceDialog.findViewById(R.id.buttonCamera)
        cameraButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                launchCamera()
                imageSourceDialog.cancel()
            }
        })
        galleryButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                launchGallery()
                imageSourceDialog.cancel()
            }
        })
        imageSourceDialog.show()
    }



    /**
     * Turns a scale factor into an inSampleSize: 3.0 floors to 3, whose highest one bit is 2; 5.9
     * gives 4; anything below 1.0 floors to 0 and falls back to 1, which means no downsampling.
     */
    private fun computeSampleSize(scaleFactor: Double): Int {
        // BitmapFactory only samples by powers of two, so round down to the nearest one
        var scaleFactor = scaleFactor
        scaleFactor = Math.floor(scaleFactor)
        val roundedFactor = Integer.highestOneBit(scaleFactor.toInt())
        return if (roundedFactor == 0) 1 else roundedFactor
    }


    /**
     * The result comes back to onActivityResult with request code 1, and its intent data holds the
     * picked image's content URI.
     */
    private fun launchGallery() {
        val gallery = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        startActivityForResult(gallery, 1)
    }



    /**
     * Decodes a camera file at full size and turns it upright using its EXIF orientation. The
     * bounds-only pass fills options.outWidth and outHeight for the createBitmap call, and any
     * orientation other than 90, 180 or 270 degrees, flips included, gives an angle of 0, so the
     * bitmap is copied unrotated.
     */
    private fun decodeRotatedBitmap(filePath: String): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        var bitmap = BitmapFactory.decodeFile(filePath, BitmapFactory.Options())
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(filePath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // ExifInterface reports a missing orientation tag as 0 (undefined), so this throws only
        // when ExifInterface failed. The only caller catches every Exception.
        val orientationTag = exif!!.getAttribute(ExifInterface.TAG_ORIENTATION)!!
        val orientation = Integer.parseInt(orientationTag)
        val angle: Int =
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) 90 else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) 180 else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) 270 else 0
        val matrix = Matrix()
        // The rotation pivots on the centre, and createBitmap sizes the output from the
        // transformed rectangle, so turning a 4000x3000 shot by 90 degrees gives 3000x4000.
        matrix.setRotate(angle.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true)
        return bitmap
    }

    /**
     * Delegates to ExifUtil through the content resolver; saveProfile rotates by the returned
     * angle only when it is positive.
     */
    private fun getExifRotation(uri: Uri?): Int {
        return ExifUtil.getRotation(ExifUtil.readExif(this, contentResolver, uri))
    }

    /**
     * The camera app writes to a FileProvider content URI for a new temp file in the cache
     * directory, because on Android 7.0 and later passing a file URI to another app throws.
     * photoUri keeps the plain file URI so onActivityResult can read the file by its path.
     */
    private fun launchCamera(){
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        try {
            // The temp file is created even when no camera app can handle the intent; in that case
            // it stays unused in the cache.
            val image = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)

            // Continue only if a camera app can handle the intent
            if (cameraIntent.resolveActivity(packageManager) != null) {

                val providerUri = FileProvider.getUriForFile(
                    this,
                    "com.seltaria.multicookerrecipes.provider",
                    image
                )
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, providerUri)
                photoUri = Uri.fromFile(image)
                // The shot comes back to onActivityResult with request code 0.
                startActivityForResult(cameraIntent, 0)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

    }

    /**
     * Request code 1 is the gallery and 0 is the camera; a cancelled result or any other code
     * leaves the avatar and the flags unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, returnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, returnedIntent)
        when (requestCode) {
            1 -> { // Picture request
                if (resultCode == Activity.RESULT_OK) {
                    imagePicked = true
                    // The gallery's content URI is kept as it is; it is only read later, in
                    // saveProfile.
                    photoUri = returnedIntent!!.data
                    hasPendingChanges = true
                    Glide.with(this).load(photoUri)
                        .apply(RequestOptions().dontAnimate().circleCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(avatarImage)
                }
            }
            // The camera shot is rotated upright, recompressed at JPEG quality 20 into a second
            // temp file, and photoUri switches to that copy, so saveProfile uploads the smaller,
            // already rotated image. Any failure, including an unreadable EXIF block, is caught
            // and only printed, with both flags already set and photoUri still on the capture
            // target.
            0 -> if (resultCode == Activity.RESULT_OK) {
                try {
                    imagePicked = true
                    hasPendingChanges = true
                    // photoUri still holds the capture target's file URI, either set in
                    // launchCamera or restored in onCreate, so its path is the full-size shot.
                    val rotatedBitmap = decodeRotatedBitmap(photoUri!!.path!!)
                    val bos = ByteArrayOutputStream()
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 20, bos)
                    val image = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
                    image.createNewFile()
                    val out = FileOutputStream(image)
                    out.write(bos.toByteArray())
                    out.close()
                    photoUri = Uri.fromFile(image)
                    Glide.with(this).load(photoUri)
                        .apply(RequestOptions().dontAnimate().circleCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA))
                        .into(avatarImage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Decodes the image at photoUri through the content resolver with a power-of-two downsample.
     * The stream is opened twice because the bounds-only pass consumes the first one.
     */
    @Throws(IOException::class)
    fun decodeSampledBitmap(photoUri: Uri?): Bitmap? {
        var scaledBitmap: Bitmap? = null
        val cr = contentResolver
        val boundsStream = cr.openInputStream(photoUri!!)!!
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        BitmapFactory.decodeStream(boundsStream, null, options)
        boundsStream.close()

        // Only used to choose the sample size; when the original's longer side is at least 256
        // pixels, the decoded longer side ends between 256 and 511.
        val bitmapSize = 256
        val origWidth = options.outWidth
        val origHeight = options.outHeight

        // BitmapFactory reports -1 when it cannot read the bounds. Null is returned, and
        // saveProfile then uploads no avatar but still saves the name and password.
        if (origWidth == -1 || origHeight == -1) return null
        var longerSide: Int
        longerSide = if (origHeight > origWidth) {
            origHeight
        } else {
            origWidth
        }
        var desiredScale = 1.0
        // Integer division truncates: a 1000-pixel side gives 1000/256 = 3, so inSampleSize is 2
        // and the result is 500 pixels; a 300-pixel side gives 1 and no downsampling.
        if (longerSide > bitmapSize) {
            desiredScale = (longerSide / bitmapSize).toDouble()
        }

        // Initialize the bitmap, with scaling:
        options = BitmapFactory.Options()
        options.inSampleSize = computeSampleSize(desiredScale)
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val inStream = contentResolver.openInputStream(photoUri)
        scaledBitmap = BitmapFactory.decodeStream(inStream, null, options)
        inStream!!.close()
        return scaledBitmap
    }



    /**
     * Acts only when a view has focus; the as? cast means a missing input method service is simply
     * skipped.
     */
    private fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Reuses the sign-out sheet layout, restyled as a delete action. Confirming re-authenticates
     * in one of three ways, because Firebase can refuse to delete an account without a recent
     * sign-in, and only then deletes it; success signs out and leaves the screen.
     */
    private fun showDeleteAccountDialog(){
        val mBottomSheetDialog =
            BottomSheetDialog(context, R.style.AppBottomSheetDialogTheme)
        mBottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBottomSheetDialog.setContentView(R.layout.dialog_sign_out)
        mBottomSheetDialog.setCancelable(true)
        val textTitle =
            mBottomSheetDialog.findViewById<TextView>(R.id.textTitle)
        val buttonOk =
            mBottomSheetDialog.findViewById<RelativeLayout>(R.id.buttonOk)
        val textButton =
            mBottomSheetDialog.findViewById<TextView>(R.id.textButton)
        val icon = mBottomSheetDialog.findViewById<ImageView>(R.id.icon)
        textButton!!.setText(R.string.deleteAccount)
        icon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_delete_grey))
        textButton.setTextColor(ContextCompat.getColor(context, R.color.activeFavor))
        icon.setColorFilter(ContextCompat.getColor(context, R.color.activeFavor))
        textTitle!!.setText(R.string.textWantDel)
        buttonOk!!.setOnClickListener {
            // Email/password users type their password in a separate dialog, and the sheet is
            // closed before that dialog opens.
            if (!isSocialLogin) {
                mBottomSheetDialog.dismiss()
                val dialog = Dialog(this@AccountActivity)
                dialog.requestWindowFeature( Window.FEATURE_NO_TITLE)
                dialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
                dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_enter_password)
                dialog.setCancelable(true)
                val registerButton =
                    dialog.findViewById<Button>(R.id.registerButton)
                val cancelButton =
                    dialog.findViewById<Button>(R.id.buttonCancel)
                cancelButton.setOnClickListener(DismissDialogListener(dialog))
                registerButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val textPassword =
                            dialog.findViewById<EditText>(R.id.textPassword)

                        // The credential pairs the account email with the typed password; a wrong
                        // password fails re-authentication and its message appears in a snackbar,
                        // with nothing deleted.
                        val credential = user.email
                            ?.let {
                                EmailAuthProvider.getCredential(
                                    it,
                                    textPassword.text.toString()
                                )
                            }
                        user.reauthenticate(credential!!)
                            .addOnCompleteListener(object : OnCompleteListener<Void> {
                                override fun onComplete(task: Task<Void>) {
                                    if (task.isSuccessful) {
                                        user.delete().addOnCompleteListener(object : OnCompleteListener<Void> {
                                            override fun onComplete(task: Task<Void>) {
                                                if (task.isSuccessful) {
                                                    showSnackbar(getText(R.string.accountDeleted) as String)
                                                    dialog.dismiss()
                                                    // Signing out after deletion also clears the
                                                    // Facebook and Google sessions; onBackPressed then
                                                    // leaves the screen.
                                                    signOutFromFirebase()
                                                    onBackPressed()
                                                } else {
                                                    showSnackbar(task.exception!!.localizedMessage!!)
                                                    dialog.dismiss()
                                                }
                                            }
                                        })
                                    } else showSnackbar(task.exception!!.localizedMessage!!)
                                }
                            })
                    }
                })
                dialog.show()
            } else if (isFacebookUser) {
                // Re-authenticate with the current Facebook access token before deleting the account
                val accessToken = AccessToken.getCurrentAccessToken()
                // Uses the token the Facebook SDK currently holds; the bottom sheet stays open
                // until deletion finishes or fails.
                val credential =
                    FacebookAuthProvider.getCredential(accessToken.token)

                user.reauthenticate(credential)
                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            if (task.isSuccessful) {
                                user.delete().addOnCompleteListener(object : OnCompleteListener<Void> {
                                    override fun onComplete(task: Task<Void>) {
                                        if (task.isSuccessful) {
                                            showSnackbar(getText(R.string.accountDeleted) as String)
                                            mBottomSheetDialog.dismiss()
                                            signOutFromFirebase()
                                            onBackPressed()
                                        } else {
                                            showSnackbar(task.exception!!.localizedMessage!!)
                                            mBottomSheetDialog.dismiss()
                                        }
                                    }
                                })
                            } else showSnackbar(task.exception!!.localizedMessage!!)
                        }
                    })
            } else {
                // The Google ID token is read from the googlesign preferences under the key id; if
                // that key is absent, idToken keeps its initial value.
                val prefs = getSharedPreferences("googlesign", Context.MODE_PRIVATE)
                var idToken = ""
                if (prefs.contains("id")){
                    idToken = prefs.getString("id", "")!!
                }

                val credential =
                    GoogleAuthProvider.getCredential(idToken, null)

                // Re-authenticate with the stored Google ID token before deleting the account
                user.reauthenticate(credential)
                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            if (task.isSuccessful) {
                                user.delete().addOnCompleteListener(object : OnCompleteListener<Void> {
                                    override fun onComplete(task: Task<Void>) {
                                        if (task.isSuccessful) {
                                            showSnackbar(getText(R.string.accountDeleted) as String)
                                            mBottomSheetDialog.dismiss()
                                            signOutFromFirebase()
                                            onBackPressed()
                                        } else {
                                            showSnackbar(task.exception!!.localizedMessage!!)
                                            mBottomSheetDialog.dismiss()
                                        }
                                    }
                                })
                            } else showSnackbar(task.exception!!.localizedMessage!!)
                        }
                    })
            }
        }
        mBottomSheetDialog.show()
    }

    /**
     * Clears Firebase, then Facebook, then Google sign-in. Google is skipped when the client is
     * not connected, for example after onStop, and the empty callback ignores the result.
     */
    private fun signOutFromFirebase() {
        FirebaseAuth.getInstance().signOut()
        LoginManager.getInstance().logOut()
        if (googleApiClient.isConnected) Auth.GoogleSignInApi.signOut(googleApiClient)
            .setResultCallback(object : ResultCallback<Status> {
                override fun onResult(status: Status) {
                }
            })
    }

    /**
     * Confirming signs out of every provider, shows a snackbar and leaves the screen through
     * onBackPressed.
     */
    private fun showSignOutDialog(){
        val mBottomSheetDialog =
            BottomSheetDialog(context, R.style.AppBottomSheetDialogTheme)
        mBottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBottomSheetDialog.setContentView(R.layout.dialog_sign_out)
        mBottomSheetDialog.setCancelable(true)
        val textTitle =
            mBottomSheetDialog.findViewById<TextView>(R.id.textTitle)
        val buttonOk =
            mBottomSheetDialog.findViewById<RelativeLayout>(R.id.buttonOk)
        textTitle!!.setText(R.string.textSignOutDialog)
        buttonOk!!.setOnClickListener {
            signOutFromFirebase()
            showSnackbar(getText(R.string.signedOut) as String)
            mBottomSheetDialog.dismiss()
            onBackPressed()
        }
        mBottomSheetDialog.show()
    }

    /**
     * The keyboard is hidden first so it does not cover the snackbar anchored to mainLayout.
     */
    private fun showSnackbar(message: String) {
        hideKeyboard()
        Snackbar
            .make(
                findViewById(R.id.mainLayout),
                message,
                Snackbar.LENGTH_SHORT
            ).show()
    }

    /**
     * Read-only alias of firebaseUser, used by the delete and password callbacks.
     */
    val user: FirebaseUser
        get() = firebaseUser

    /**
     * Called from the save menu item and does nothing unless hasPendingChanges is set. With a
     * picked image it decodes, rotates and uploads the image first, then updates the profile
     * photo, name and password; without one it updates only the name and password.
     */
    fun saveProfile() {
        if (hasPendingChanges) {
            // When decoding yields null, no avatar is uploaded; the name and password are still
            // saved and the user is asked to choose a photo.
            if (imagePicked) {
                val storage: FirebaseStorage = FirebaseStorage.getInstance()
                val storageRef: StorageReference = storage.reference
                // The path is fixed for each user, so every upload replaces the previous avatar
                // object.
                val avatarRef: StorageReference =
                    storageRef.child("Users/" + firebaseUser.uid + "/photo/" + firebaseUser.uid + ".jpg")
                var bitmap: Bitmap? = null
                try {
                    bitmap = decodeSampledBitmap(photoUri)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                if (bitmap != null) {
                    // Gallery images may still carry an EXIF rotation; the angle from ExifUtil is
                    // applied before compressing, and zero or a negative value skips the rotation.
                    val rotationNeeded = getExifRotation(photoUri)
                    if (rotationNeeded > 0) {
                        val matrix = Matrix()
                        matrix.setRotate(rotationNeeded.toFloat())
                        bitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                            matrix,
                            true
                        )
                    }

                    val stream = ByteArrayOutputStream()
                    // Quality 20 trades detail for a small upload, and the bytes go to storage
                    // straight from memory.
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 20, stream)
                    val data = stream.toByteArray()
                    val uploadTask =
                        avatarRef.putBytes(data)
                    loadingPanel.visibility =
                        View.VISIBLE
                    // UploadUrlContinuation turns the finished upload into a download-URL request,
                    // so this listener receives either that URL or the upload's failure.
                    uploadTask.continueWithTask(UploadUrlContinuation(avatarRef))
                        .addOnCompleteListener(object : OnCompleteListener<Uri> {
                            override fun onComplete(task: Task<Uri>) {
                                if (task.isSuccessful) {
                                    val downloadUri = task.result
                                    // Set the user's photo
                                    val photoUpdate: UserProfileChangeRequest = UserProfileChangeRequest.Builder()
                                        .setPhotoUri(downloadUri)
                                        .build()
                                    // Here only a successful photo update clears
                                    // hasPendingChanges.
                                    firebaseUser.updateProfile(photoUpdate)
                                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                                            override fun onComplete(task: Task<Void>) {
                                                if (task.isSuccessful) {
                                                    hasPendingChanges = false
                                                } else showSnackbar(task.exception!!.localizedMessage!!)
                                            }
                                        })
                                    // The name and password updates start right after the photo
                                    // update is issued, without waiting for it, and the success
                                    // snackbar shows before any of them complete.
                                    updateDisplayName()
                                    updatePassword()
                                    showSnackbar(getText(R.string.allChangesAccepted) as String)
                                } else {
                                    showSnackbar(task.exception!!.localizedMessage!!)
                                }
                                // Runs after both success and failure, hiding the panel that was
                                // shown before the upload.
                                loadingPanel.visibility =
                                    View.INVISIBLE
                            }
                        })
                } else {
                    updateDisplayName()
                    updatePassword()
                    showSnackbar(getText(R.string.labelChoosePhoto) as String)
                }
            } else {
                updateDisplayName()
                updatePassword()
                showSnackbar(getText(R.string.allChangesAccepted) as String)
            }
        }
    }

    /**
     * An empty name is ignored and leaves hasPendingChanges as it was. Otherwise the flag is
     * cleared before the request completes, and a failure only shows a snackbar.
     */
    private fun updateDisplayName() {
        val name = nameField.text.toString()
        if (name.length > 0) {
            hasPendingChanges = false
            val profileUpdates = UserProfileChangeRequest.Builder()
                .setDisplayName(name)
                .build()
            firebaseUser.updateProfile(profileUpdates).addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (!task.isSuccessful) showSnackbar(task.exception!!.localizedMessage!!)
                }
            })
        }
    }

    /**
     * Applies only to email/password users, and an empty new-password field means no change.
     * Otherwise it re-authenticates with the old password, sets the new one, then re-authenticates
     * again; a failure at any step stops the chain and shows its message.
     */
    private fun updatePassword() {
        if (!isSocialLogin) {
            // hasPendingChanges is cleared here even when no new password was entered.
            newPassword = ""
            hasPendingChanges = false
            newPassword = newPasswordField.text.toString()
            val oldPassword = oldPasswordField.text.toString()
            if (newPassword.length > 0) {
                val credential = firebaseUser.email
                    ?.let {
                        EmailAuthProvider.getCredential(
                            it,
                            oldPassword
                        )
                    }
                firebaseUser.reauthenticate(credential!!)
                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            if (task.isSuccessful) {
                                user.updatePassword(newPassword)
                                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                                        override fun onComplete(task: Task<Void>) {
                                            if (task.isSuccessful) {
                                                // Re-authenticate with the new password to keep the session valid
                                                val credential = user.email
                                                    ?.let {
                                                        EmailAuthProvider.getCredential(
                                                            it,
                                                            newPassword
                                                        )
                                                    }
                                                user.reauthenticate(credential!!)
                                                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                                                        override fun onComplete(task: Task<Void>) {
                                                            if (!task.isSuccessful) showSnackbar(task.exception!!.localizedMessage!!)
                                                        }
                                                    })
                                            } else showSnackbar(task.exception!!.localizedMessage!!)
                                        }
                                    })
                            } else showSnackbar(task.exception!!.localizedMessage!!)
                        }
                    })
            }
        }
    }

}
