/*
 * Collects a recipe (a title, ingredient rows, direction rows and one photo) and sends it to
 * Firebase Storage as a JPEG and a text file. Rows are added at runtime, and each row writes its
 * text into the ingredients or directions list when its field loses focus. A photo goes through a
 * permission check, then a source dialog, then the camera or gallery app; onActivityResult stores
 * the result in imageUri and sets imageSelected. The menu item starts uploadRecipe, which uploads
 * the image first and, only once that succeeds, the text. isUploading is set while uploads run and
 * makes back presses do nothing.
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
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ktx.storageMetadata
import com.joooonho.SelectableRoundedImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.util.ArrayList

class SendRecipeActivity : AppCompatActivity() {

    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result; the
     * permission request code is handled by a separate callback, so it does not clash with these.
     */
    private val PICK_IMAGE_INTENT_REQ_CODE = 1
    private val CAMERA_INTENT_REQ_CODE = 0

    /**
     * Next list index for a new direction row; it is never decremented, so it always equals
     * directions.size.
     */
    private var directionCount = 0
    /**
     * Next list index for a new ingredient row; like directionCount, it always equals
     * ingredients.size.
     */
    private var ingredientCount = 0
    /**
     * Set only by an OK camera or gallery result; uploadRecipe refuses to send without it.
     */
    private var imageSelected = false
    private var imageUri: Uri? = null
    /**
     * True from the start of the image upload until a failure listener or the final text-upload
     * success listener runs.
     */
    private var isUploading = false

    private lateinit var ingredientsLayout: LinearLayout
    private lateinit var directionsLayout: LinearLayout
    private lateinit var recipeImageView: SelectableRoundedImageView
    lateinit var titleEditText: TextInputEditText
    private lateinit var toolbar: Toolbar
    private lateinit var imageDialog: Dialog
    private lateinit var loadingPanel: RelativeLayout
    private lateinit var layoutWithText: ConstraintLayout

    /**
     * Used for the image Dialog and for row inflation.
     */
    private var context: Context = this

    /**
     * Holds one slot per ingredient row ever added; removed or untouched rows stay as "" and
     * buildRecipeText skips them.
     */
    val ingredients: ArrayList<String> = ArrayList()
    private val directions: ArrayList<String> = ArrayList()

    private val permissionCheckRequestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera's file is kept across a recreation while the camera app is open.
        imageUri = savedInstanceState?.getParcelable("imageUri")
        // The keyboard stays hidden at start even though bindViews gives the title field focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_send_recipe)
        context = this

        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitleTextColor(Color.BLACK)
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar.setTitle(R.string.write_your_recipe)
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        setSupportActionBar(toolbar)
        // The close icon goes through onBackPressed, so it is also ignored during an upload.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        FirebaseAuth.getInstance()
        bindViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
    }

    /**
     * On Android 6 and later, the dialog opens here only if read permission is already held;
     * otherwise onRequestPermissionsResult opens it after a grant. Below 6, permissions are
     * granted at install, so the dialog opens directly.
     */
    private fun checkPermissionAndShowImageDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), permissionCheckRequestCode)
            return
        }
        showImageSourceDialog()
    }

    private fun showImageSourceDialog(){
        // A new Dialog is built on every call and replaces the one in the field.
        imageDialog = Dialog(context)

        // requestFeature must run before setContentView on a window, which is why this block comes
        // first.
        imageDialog.window!!.run {
            setBackgroundDrawableResource(R.drawable.transparent)
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        imageDialog.setContentView(R.layout.dialog_imagesend)
        imageDialog.setCancelable(true)

        val camera = imageDialog.findViewById<TextView>(R.id.buttonCamera)


        val gallery = imageDialog.findViewById<TextView>(R.id.buttonGallery)

        // Each button starts its app and then dismisses the dialog; the result arrives later in
        // onActivityResult.
        camera.setOnClickListener {
            launchCamera()
            imageDialog.cancel()
        }

        gallery.setOnClickListener {
            launchGalleryPicker()
            imageDialog.cancel()
        }
        imageDialog.show()
    }

    /**
     * Each row captures the current counter as its fixed index into directions. For example, after
     * three rows (indices 0, 1, 2), removing the middle row blanks directions[1]; the remaining
     * rows still write to indices 0 and 2, and the list stays size 3.
     */
    private fun addDirectionRow() {

        val item = inflateDirectionItem()

        val currentDir = directionCount

        val editTextIngLayout = item.findViewById<TextInputLayout>(R.id.editTextIngLayout)

        directions.add("")

        // The end icon removes a row only while more than one row exists. Once one row is left,
        // that row's icon is hidden, so the last row can't be removed.
        editTextIngLayout.setEndIconOnClickListener {
            if (directionsLayout.childCount > 1) {
                directionsLayout.removeView(item)
                // The slot is blanked rather than removed from the list, so the indices other rows
                // captured stay valid.
                directions[currentDir] = ""

            }

            if (directionsLayout.childCount == 1) {
                (directionsLayout.getChildAt(0).findViewById<TextInputLayout>(R.id.editTextIngLayout))
                    .isEndIconVisible = false

            }
        }

        val editTextIng: EditText = item.findViewById<TextInputEditText>(R.id.editTextIng)
        editTextIng.requestFocus()
        // Text reaches the list only when the field loses focus; uploadRecipe moves focus to the
        // title so the last edited row is saved.
        editTextIng.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
        if (!hasFocus) {
            // The view passed in is the EditText itself, and findViewById on a view matches its
            // own id, so this returns the same field.
            val editText = view.findViewById<TextInputEditText>(R.id.editTextIng)
            directions[currentDir] = editText.text.toString()
        }}

        directionsLayout.addView(item)
        (directionsLayout.getChildAt(0).findViewById<TextInputLayout>(R.id.editTextIngLayout))
            .isEndIconVisible = directionsLayout.childCount != 1

        // The counter is incremented only after the listeners above have captured the old value.
        directionCount++

    }

    private fun inflateDirectionItem(): View =
        View.inflate(context, R.layout.item_dir_for_send, null)

    /**
     * Works the same way as addDirectionRow, using the ingredients list, ingredientCount and the
     * ingredient row layout.
     */
    private fun addIngredientRow() {

        val item = inflateIngredientItem()

        val currentIng = ingredientCount

        val editTextIngLayout = item.findViewById<TextInputLayout>(R.id.editTextIngLayout)

        ingredients.add("")

        editTextIngLayout.setEndIconOnClickListener {

            if (ingredientsLayout.childCount > 1) {
                ingredientsLayout.removeView(item)
                ingredients[currentIng] = ""
            }

            if (ingredientsLayout.childCount == 1) {
                (ingredientsLayout.getChildAt(0).findViewById<TextInputLayout>(R.id.editTextIngLayout))
                    .isEndIconVisible = false
            }

        }
        val editTextIng: EditText = item.findViewById<TextInputEditText>(R.id.editTextIng)
        editTextIng.requestFocus()
        editTextIng.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val editText = view.findViewById<TextInputEditText>(R.id.editTextIng)
                ingredients[currentIng] = editText.text.toString()
            }}

        ingredientsLayout.addView(item)

        (ingredientsLayout.getChildAt(0).findViewById<TextInputLayout>(R.id.editTextIngLayout))
            .isEndIconVisible = ingredientsLayout.childCount != 1

        ingredientCount++

    }

    /**
     * Both handlers take a View parameter, the signature an onClick layout attribute requires; the
     * view itself is unused.
     */
    fun onClickAddIng(view: View) {
        addIngredientRow()
    }

    fun onClickAddDir(view: View) {
        addDirectionRow()
    }

    private fun inflateIngredientItem(): View =
        View.inflate(context, R.layout.item_ing_for_send, null)

    private fun bindViews() {

        loadingPanel = findViewById(R.id.loadingPanel)
        loadingPanel.visibility = View.INVISIBLE

        // Clearing the lists here keeps them in step with the counters, which start at 0 in a new
        // instance, so the first rows get index 0.
        ingredients.clear()
        directions.clear()

        layoutWithText = findViewById(R.id.layoutWithText)

        recipeImageView = findViewById(R.id.imageRecipe)

        recipeImageView.setOnClickListener {
            checkPermissionAndShowImageDialog()
        }


        ingredientsLayout = findViewById(R.id.layoutIngredients)
        directionsLayout = findViewById(R.id.layoutDirections)

        // One empty row of each kind is added at start; its remove icon is hidden because it is
        // the only child.
        addIngredientRow()
        addDirectionRow()

        titleEditText = findViewById(R.id.textTitle)
        titleEditText.requestFocus()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_account, menu)

        // Add action button title in action menu.
        val item = menu.getItem(0)

        // The span covers the whole string, so the entire item title takes ItemMenuStyle.
        val itemTitle = SpannableString(getString(R.string.textReady))
        itemTitle.setSpan(TextAppearanceSpan(this, R.style.ItemMenuStyle), 0, itemTitle.length, 0)
        item.title = itemTitle

        // Submit the recipe when the item is tapped.
        item.setOnMenuItemClickListener {
            // Returning false leaves the click unconsumed, so normal menu handling still runs
            // after the upload starts.
            uploadRecipe()
            false
        }
        return true
    }

    /**
     * Builds CRLF-separated text. Example: title "Soup", ingredients ["Water","","Salt"] and
     * directions ["Boil","","Serve"] give "Soup", the ingredients heading, a blank line, "Water",
     * "Salt", a blank line, the directions heading, a blank line, "1. Boil", "2. Serve", a blank
     * line, then the user's display name and uid.
     */
    private fun buildRecipeText(): String {

        var data = ""

        data += "${titleEditText.text}\r\n" +
                getText(R.string.textIngr) + "\r\n\r\n"

        for (i in 0 until ingredients.size) {
            if (ingredients[i].isNotEmpty()) {
                data += ingredients[i] + "\r\n"
            }
        }

        data += "\r\n${getText(R.string.textDirect)}\r\n\r\n"

        // Only non-empty steps are counted, so the numbering has no gaps where rows were removed.
        var stepNumber = 1
        for (i in directions.indices) {
            if (directions[i].isNotEmpty()) {
                data += "" + stepNumber + ". " + directions[i] + "\r\n"
                stepNumber++
            }
        }

        //Add user info
        val firebaseUser : FirebaseUser = FirebaseAuth.getInstance().currentUser!!
        // currentUser!! above throws NullPointerException when no user is signed in.
        data += "\r\n${firebaseUser.displayName}\r\n${firebaseUser.uid}\r\n"

        return data

    }

    /**
     * Checks run in this order: a title is present, the network is connected, a photo is selected,
     * then the image stream opens. Each failed check only shows a message.
     */
    private fun uploadRecipe() {

        // Moving focus to the title takes it from any row field, which fires that row's focus
        // listener and stores its text before buildRecipeText reads the lists.
        titleEditText.requestFocus()
        titleEditText.clearFocus()
        titleEditText.requestFocus()

        val title = titleEditText.text!!

        if (title.isNotEmpty()) {
            val data = buildRecipeText()
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {

                // Both stored objects are named after the title and the sender's uid, so the image
                // and the text share one base name and two users' recipes of one title do not
                // overwrite each other. A path separator in the title becomes "_", as the local
                // text copy's file name cannot hold one.
                val baseName = titleEditText.text.toString().replace('/', '_') + "_" + FirebaseAuth.getInstance().currentUser!!.uid
                // Example: title "Pie/Tart" with uid "u1" gives "NewRecipes/Image/Pie_Tart_u1.jpg"
                // and later "NewRecipes/Text/Pie_Tart_u1.txt" under the storage root URL held in
                // R.string.database_name.
                val imageDatabaseRef = FirebaseStorage.getInstance()
                    .getReferenceFromUrl(getText(R.string.database_name).toString())
                    .child("NewRecipes/Image")
                    .child(baseName + ".jpg")

                var imageStream : InputStream? = null
                if (imageSelected) {
                    // Permission is checked again because it can be revoked after the image was
                    // picked. If it is missing, imageStream stays null and the no-photo message
                    // below is shown.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        val realPath = getRealPathFromURI(imageUri!!)
                        try {
                            // Without a file path the picture is read through its provider.
                            imageStream = if (realPath != null) FileInputStream(File(realPath)) else contentResolver.openInputStream(imageUri!!)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    showSnackbar(getText(R.string.noPhoto) as String)
                    return
                }
                // The loading panel and isUploading are set only once there is a stream to send.
                if (imageStream != null) {
                    loadingPanel.visibility = View.VISIBLE
                    isUploading = true

                    //Upload image
                    val fileUploadTask = imageDatabaseRef.putStream(imageStream)

                    // This metadata is applied only to the text upload; the image upload is sent
                    // without metadata.
                    val metadata = storageMetadata {
                        contentType = "application/octet-stream"
                    }

                    fileUploadTask.addOnFailureListener { exception ->

                        showSnackbar(getText(R.string.textShareError) as String)
                        loadingPanel.visibility = View.INVISIBLE
                        isUploading = false

                    }.addOnSuccessListener { taskSnapshot ->


                        val textName = baseName + ".txt"
                        val textDatabaseRef =
                            FirebaseStorage.getInstance().getReferenceFromUrl(getText(R.string.database_name).toString())
                                .child("NewRecipes/Text")
                                .child(textName)
                        try {
                            // The recipe text is written to an app-private file named like the
                            // stored object and then read back as a stream for upload.
                            // MODE_PRIVATE replaces any earlier file of that name.
                            val outputStreamWriter = OutputStreamWriter(
                                openFileOutput(
                                    textName, MODE_PRIVATE
                                )
                            )
                            outputStreamWriter.write(data)
                            outputStreamWriter.close()
                        } catch (e: Throwable) {
                            // A write failure is shown, but the code still goes on to open and
                            // upload the file.
                            showSnackbar(
                                "Exception: $e"
                            )
                        }
                        var inputTextStream: FileInputStream? = null
                        try {
                            inputTextStream = openFileInput(textName)
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }
                        // If the file could not be opened, inputTextStream stays null and the !!
                        // throws here.
                        val textUploadTask = textDatabaseRef.putStream(inputTextStream!!, metadata)

                        textUploadTask.addOnFailureListener { exception ->
                            showSnackbar(getText(R.string.textShareError) as String)
                            loadingPanel.visibility = View.INVISIBLE
                            isUploading = false

                        }.addOnSuccessListener { textSnapshot ->

                            showSnackbar(getText(R.string.textSendSuccesfull) as String)
                            loadingPanel.visibility = View.INVISIBLE
                            isUploading = false


                            // The local copy is deleted only after the text upload succeeds.
                            deleteFile(textName)

                        }

                        val firebaseUser : FirebaseUser? = FirebaseAuth.getInstance().currentUser
                        // This runs right after the image upload succeeds, without waiting for the
                        // text upload, and writes the user's photo URL under Users/<uid>/photoUrl
                        // in the Realtime Database.
                        FirebaseDatabase.getInstance()
                            .reference
                            .child("Users")
                            .child(firebaseUser!!.uid)
                            .child("photoUrl")
                            .setValue(firebaseUser.photoUrl.toString())


                    }
                } else {
                    // Also reached when opening the stream threw IOException, not only when
                    // permission is missing.
                    showSnackbar(getText(R.string.noPhoto) as String)
                }
            } else {
                showSnackbar(getText(R.string.noInternetConnection) as String)
            }
        } else {
            showSnackbar(getText(R.string.noEnterTitleRecipe) as String)
        }

    }

    /**
     * Returns the URI's own path when the query gives no cursor; otherwise returns the image data
     * column of the first row.
     */
    private fun getRealPathFromURI(contentUri: Uri): String? {
        val cursor = contentResolver.query(contentUri, null, null, null, null)
        return if (cursor == null) {
            contentUri.path
        } else {
            val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            // A provider without a data column, or an empty cursor, gives no path (null).
            val path = if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            cursor.close()
            path
        }
    }

    /**
     * Only the storage-permission request is handled. A denial does nothing, and tapping the image
     * asks again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            permissionCheckRequestCode -> {
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    showImageSourceDialog()
                }
            }
        }
    }

    private fun launchCamera(){
        with(Intent(MediaStore.ACTION_IMAGE_CAPTURE)){
            try {
                val photoFile = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)

                if (resolveActivity(packageManager) != null) {
                    // getUriForFile needs a provider with this authority whose configured paths
                    // include the cache directory.
                    putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this@SendRecipeActivity, "com.seltaria.multicookerrecipes.provider", photoFile))
                    imageUri = Uri.fromFile(photoFile)
                    startActivityForResult(this, CAMERA_INTENT_REQ_CODE)
                }
            }
            catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun launchGalleryPicker(){
        // Opens a picker over external-storage images; the chosen item's URI returns as the result
        // data.
        with(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            startActivityForResult(this, PICK_IMAGE_INTENT_REQ_CODE)
        }
    }

    /**
     * Decodes the file at full size and rotates it about its centre by the angle the EXIF
     * orientation tag gives. Example: a 4000x3000 photo tagged ORIENTATION_ROTATE_90 gets angle 90
     * and comes back as 3000x4000.
     */
    private fun loadRotatedBitmap(picturePath: String?): Bitmap {

        val options = BitmapFactory.Options()
        // This first decode reads only the dimensions into outWidth and outHeight and returns no
        // pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(picturePath, options)
        val bitmap: Bitmap = BitmapFactory.decodeFile(picturePath, BitmapFactory.Options())

        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(picturePath!!)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // A file without an orientation tag counts as upright (before Android 7 ExifInterface
        // reports no value for it). If ExifInterface failed, this throws and the exception reaches
        // the caller.
        val orientation = exif!!.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        // Orientation values other than these three rotations, such as flips and transposes, give
        // angle 0 and leave the picture as it is.
        val angle = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            else -> 0
        }

        val matrix = Matrix()
        matrix.setRotate(angle.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)

        // outWidth and outHeight come from the same file decoded without sampling, so they match
        // the bitmap's size and the whole picture is transformed.
        return Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true)
    }

    private fun showSnackbar(text: String) {
        // The message is anchored to the mainLayout2 view.
        Snackbar.make(findViewById<RelativeLayout>(R.id.mainLayout2), text, Snackbar.LENGTH_SHORT).show()
    }

        /**
         * Results that are not RESULT_OK change nothing, so a previously chosen picture stays
         * selected.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
            when{
                requestCode == PICK_IMAGE_INTENT_REQ_CODE && resultCode == Activity.RESULT_OK -> {
                    imageSelected = true
                    imageUri = data!!.data
                    // layoutWithText is hidden once a picture is shown in the image view.
                    layoutWithText.visibility = View.INVISIBLE

                    val imageRequest: RequestBuilder<Drawable> = Glide.with(this)
                            .load(imageUri)
                            .apply(RequestOptions().dontAnimate()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA))
                    imageRequest.into(recipeImageView)
                }
                requestCode == CAMERA_INTENT_REQ_CODE && resultCode == Activity.RESULT_OK -> {
                    try {
                        imageSelected = true
                        val bitmap: Bitmap = loadRotatedBitmap(imageUri!!.path)

                        val byteArrayOutputStream = ByteArrayOutputStream()
                        // The rotated bitmap is recompressed as JPEG at quality 100 into a new
                        // cache file, separate from the camera's original.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                        val photoFile = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
                        photoFile.createNewFile()
                        val fo = FileOutputStream(photoFile)
                        fo.write(byteArrayOutputStream.toByteArray())
                        fo.close()

                        layoutWithText.visibility = View.INVISIBLE

                        // After this, uploadRecipe reads the rotated copy rather than the camera's
                        // file.
                        imageUri = Uri.fromFile(photoFile)

                        val imageRequest: RequestBuilder<Drawable> = Glide.with(this)
                                .load(imageUri)
                                .apply(RequestOptions().dontAnimate()
                                        .circleCrop()
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                        imageRequest.into(recipeImageView)

                    }
                    catch (e: Exception) {
                        // Exceptions from decoding, EXIF reading or file writing are printed, and
                        // the preview is left unchanged.
                        e.printStackTrace()
                    }
                }
            }
        }

    override fun onBackPressed() {
        // While an upload runs, back presses are ignored so the activity stays open to receive the
        // upload listeners' results.
        if (!isUploading) super.onBackPressed()
    }

}
