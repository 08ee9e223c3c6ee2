/*
 * Shows a screen where the user signs in or registers through Firebase with a Google account, a
 * Facebook login or email and password. Google sign-in returns through onActivityResult with an ID
 * token, and Facebook returns through its callback with an access token; each token becomes a
 * Firebase credential. Email sign-in and registration run from a bottom-sheet dialog held in
 * signInDialog. Success is not handled in those paths: the auth state listener, added in onStart
 * and removed in onStop, sees a signed-in user and leaves the screen. hostActivity, captured in
 * onAttach, is shared by every snackbar and keyboard helper, and they skip their work while it is
 * null.
 */
package com.seltaria.multicookerrecipes

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

class RegistrationFragment : Fragment() {

    /**
     * Inflated without a parent in onCreateView and reused for every view lookup there.
     */
    private var rootView: View? = null
    /**
     * Built in onCreateView, so it exists before onStart registers it.
     */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    private var auth: FirebaseAuth? = null
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Receives every activity result whose request code is not rcSignIn.
     */
    private var callbackManager: CallbackManager? = null
    private var facebookLoginButton: LoginButton? = null
    private var facebookButtonCard: CardView? = null
    /**
     * Holds whichever email dialog was shown last; validateAndRegister, dismissDialogAndShowError
     * and hideDialogKeyboard dereference it, so they need a dialog to have been shown first.
     */
    private var signInDialog: Dialog? = null
    private var appContext: Context? = null
    /**
     * Set in the Facebook success callback before sign-in starts, and read in that sign-in's
     * completion handler.
     */
    private var photoUri: Uri? = null
    /**
     * Set in onAttach and cleared in onDestroy; the email flows fetch it again from activity if it
     * is null.
     */
    private var hostActivity: FragmentActivity? = null
    /**
     * Request code for the Google sign-in intent; onActivityResult uses it to tell Google results
     * from Facebook ones.
     */
    private var rcSignIn: Int = 1
    /**
     * The value "Recipe" changes both the screen text and how the fragment leaves once sign-in
     * succeeds.
     */
    private var fromActivity = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments or a missing key both give "", which selects the default behaviour.
        fromActivity = arguments?.getString("fromActivity", "") ?: ""

        appContext = context
        auth = Firebase.auth
        val googleOptionsBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        // Requesting the ID token makes account.idToken available in onActivityResult;
        // signInWithGoogleToken needs it to build the Firebase credential.
        googleOptionsBuilder.requestIdToken(getString(R.string.default_web_client_id))
        googleOptionsBuilder.requestEmail()
        val googleSignInOptions = googleOptionsBuilder.build()
        // The cast throws if context was null when onCreate ran.
        googleSignInClient = GoogleSignIn.getClient(appContext as Context, googleSignInOptions)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_registration, null)

        // Firebase also calls this listener once when it is added, so a user who is already signed
        // in leaves the screen as soon as the fragment starts.
        authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            if (user != null) {
                if (fromActivity == "Recipe") {
                    (activity as RegistrationActivity).onBackPressed()
                } else {
                    // Removes this fragment from the back stack, then selects the first tab
                    // through HomeActivity's static accessor.
                    activity!!.supportFragmentManager.popBackStack()
                    val tabLayout = HomeActivity.getTabLayout()
                    tabLayout!!.getTabAt(0)!!.select()
                }
            }
        }

        rootView!!.findViewById<CardView>(R.id.buttonGoogle).setOnClickListener { launchGoogleSignInIntent() }

        facebookButtonCard = rootView!!.findViewById(R.id.buttonFacebookCustom)
        callbackManager = CallbackManager.Factory.create()
        facebookLoginButton = rootView!!.findViewById(R.id.buttonFacebook)
        facebookLoginButton!!.setPermissions("email", "public_profile")
        // Routes the login result to this fragment's onActivityResult, which hands it to
        // callbackManager.
        facebookLoginButton!!.setFragment(this)
        facebookLoginButton!!.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // Builds the profile picture address from the Facebook user id; the Firebase
                // completion handler stores it on the profile.
                photoUri = Uri.parse("https://graph.facebook.com/" + loginResult.accessToken.userId + "/picture?type=large")
                signInWithFacebookToken(loginResult.accessToken)
            }
            override fun onCancel() {}
            override fun onError(exception: FacebookException) {}
        })

        // The visible card forwards taps to the Facebook LoginButton, so the button's own login
        // flow and registered callback still run.
        facebookButtonCard!!.setOnClickListener { facebookLoginButton!!.performClick() }

        rootView!!.findViewById<TextView>(R.id.buttonRegister).setOnClickListener { showRegisterDialog() }

        rootView!!.findViewById<ConstraintLayout>(R.id.buttonEmailEnter).setOnClickListener { showSignInDialog() }

        val navBarButton: ImageView = rootView!!.findViewById(R.id.navBarButton)
        navBarButton.setOnClickListener {
            (activity as HomeActivity).toggleDrawer()
        }
        if (fromActivity == "Recipe") {
            // An invisible view takes no clicks, so its HomeActivity cast cannot run while a
            // RegistrationActivity hosts the fragment.
            navBarButton.visibility = View.INVISIBLE
            (rootView!!.findViewById<View>(R.id.textView1) as TextView).text = getString(R.string.textRegisterToLeaveReview)
        }

        return rootView as View
    }

    override fun onDestroy() {
        hostActivity = null
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onStop() {
        // Pairs with the registration in onStart, so the listener only navigates while the
        // fragment is started.
        if (authStateListener != null) {
            if (auth != null) {
                auth!!.removeAuthStateListener(authStateListener as FirebaseAuth.AuthStateListener)
            }
        }
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        if (auth != null) {
            // onCreateView has already run by onStart, so the cast finds a listener.
            auth!!.addAuthStateListener(authStateListener as FirebaseAuth.AuthStateListener)
        }
    }

    //Launches google account selection
    private fun launchGoogleSignInIntent() {
        val signInIntent = googleSignInClient!!.getSignInIntent()
        startActivityForResult(signInIntent, rcSignIn)
    }

    //Get results from google sign in
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code come from the Facebook login and go to the callback
        // manager.
        if (requestCode == rcSignIn) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in fails or is cancelled; the catch only
                // logs it, so the user sees no message.
                val account = task.getResult(ApiException::class.java)!!
                Log.d("", "firebaseAuthWithGoogle:" + account.id)
                signInWithGoogleToken(account.idToken!!)
            } catch (e: ApiException) {
                Log.w("TAG", "Google sign in failed", e)
            }
        } else {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    //Use account for authentication in Firebase
    private fun signInWithGoogleToken(idToken: String) {
        // The second argument is the access token, which is not used here; the ID token alone
        // identifies the Google account.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth!!.signInWithCredential(credential)
            .addOnCompleteListener(activity!!) { task ->
                if (task.isSuccessful) {
                    run {
                        if (hostActivity != null) {
                            //Save the token in shared preferences
                            val sharedPreferences = hostActivity!!.getSharedPreferences("googlesign", Context.MODE_PRIVATE)
                            val sharedPreferencesEditor = sharedPreferences.edit()
                            // Stores the Google ID token under key "id" in the "googlesign"
                            // preferences; apply writes to disk in the background.
                            sharedPreferencesEditor.putString("id", idToken)
                            sharedPreferencesEditor.apply()
                        }
                    }
                }

                // Only failures are reported here; a successful sign-in leaves the screen through
                // the auth state listener.
                if (!task.isSuccessful && task.exception != null) {
                    showErrorSnackbar(task.exception!!.localizedMessage!!)
                }
            }
    }

    //Use account for authentication in Firebase
    private fun signInWithFacebookToken(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        if (auth != null) {
            auth!!.signInWithCredential(credential)
                .addOnCompleteListener(activity!!) { task ->
                    if (task.isSuccessful) {
                        val user = auth!!.currentUser
                        //Add image to the profile
                        val profileUpdates = UserProfileChangeRequest.Builder().setPhotoUri(photoUri).build()
                        // Attaches the Facebook picture to the Firebase profile; the update's
                        // outcome is ignored.
                        user?.updateProfile(profileUpdates)?.addOnCompleteListener(EmptyCompleteListener)
                    } else {
                        // Shows the exception's localized message in a snackbar.
                        showErrorSnackbar(task.exception!!.localizedMessage!!)
                    }
                }
        }
    }

    private fun showRegisterDialog() {
        // Uses the context captured in onCreate, while showSignInDialog builds its dialog from the
        // activity.
        signInDialog = BottomSheetDialog(appContext as Context, R.style.AppBottomSheetDialogTheme)
        signInDialog!!.setContentView(R.layout.dialog_register_email)
        signInDialog!!.setCancelable(true)
        val registerButton = signInDialog!!.findViewById<Button>(R.id.registerButton)!!
        signInDialog!!.findViewById<EditText>(R.id.textPassword)!!.setOnEditorActionListener(object : OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // The keyboard's Done action on the password field submits the form, just as the
                // button does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndRegister()
                    // Returning true consumes the action, so the keyboard does not handle Done
                    // itself.
                    return true
                }
                return false
            }
        })
        registerButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                validateAndRegister()
            }
        })
        hideKeyboardFromActivity()
        signInDialog!!.show()
    }

    /**
     * Reuses the registration layout as a sign-in form: the button is relabelled and the username
     * field is hidden, since sign-in reads only email and password.
     */
    private fun showSignInDialog() {
        signInDialog = BottomSheetDialog(activity!!, R.style.AppBottomSheetDialogTheme)
        signInDialog!!.setContentView(R.layout.dialog_register_email)
        signInDialog!!.setCancelable(true)
        val registerButton = signInDialog!!.findViewById<Button>(R.id.registerButton)!!
        registerButton.text = getString(R.string.textSignIn)
        val passwordField: EditText = signInDialog!!.findViewById(R.id.textPassword)!!
        val emailField: EditText = signInDialog!!.findViewById(R.id.textEmail)!!
        (signInDialog!!.findViewById<View>(R.id.textUsername) as EditText).visibility = View.GONE
        passwordField.setOnEditorActionListener(object : OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Email is checked before password, so when both are empty only the
                    // missing-email error shows.
                    if (emailField.length() > 0) {
                        if (passwordField.length() > 0) {
                            signInWithEmailPassword(emailField.text.toString().trim { it <= ' ' }, passwordField.text.toString())
                        } else {
                            dismissDialogAndShowError(getText(R.string.textNoPassword) as String)
                        }
                    } else {
                        dismissDialogAndShowError(getText(R.string.textNoEmail) as String)
                    }
                    return true
                }
                return false
            }
        })
        registerButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (emailField.length() > 0) {
                    if (passwordField.length() > 0) {
                        signInWithEmailPassword(emailField.text.toString().trim { it <= ' ' }, passwordField.text.toString())
                    } else {
                        dismissDialogAndShowError(getText(R.string.textNoPassword) as String)
                    }
                } else {
                    dismissDialogAndShowError(getText(R.string.textNoEmail) as String)
                }
            }
        })
        hideKeyboardFromActivity()
        signInDialog!!.show()
    }

    //Check that the entry fields of the dialog are filled in and register
    private fun validateAndRegister() {
        val email: String
        val password: String
        val username: String
        val passwordField: EditText = signInDialog!!.findViewById(R.id.textPassword)!!
        val emailField: EditText = signInDialog!!.findViewById(R.id.textEmail)!!
        val usernameField: EditText = signInDialog!!.findViewById(R.id.textUsername)!!
        val errorText: String
        if (emailField.length() > 0) {
            if (passwordField.length() > 0) {
                if (usernameField.length() > 0) {
                    email = emailField.text.toString()
                    password = passwordField.text.toString()
                    username = usernameField.text.toString()
                    registerWithEmail(email, password, username)
                    return
                }
                errorText = getText(R.string.textNoUsername) as String
            } else {
                errorText = getText(R.string.textNoPassword) as String
            }
        } else {
            errorText = getText(R.string.textNoEmail) as String
        }
        // Every validation error closes the dialog, so the user must open it again to retry.
        dismissDialogAndShowError(errorText)
    }

    private fun registerWithEmail(email: String, password: String, username: String) {
        if (auth != null) {
            // Fetches the activity again when onDestroy has cleared hostActivity, so the
            // completion listener has an activity to bind to.
            if (hostActivity == null) {
                hostActivity = activity
            }
            auth!!.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(hostActivity!!, object : OnCompleteListener<AuthResult?> {
                    override fun onComplete(task: Task<AuthResult?>) {
                        if (task.isSuccessful) {
                            //If registration by email and password is successful add username
                            val profileUpdates = UserProfileChangeRequest.Builder()
                                .setDisplayName(username)
                                .build()
                            if (auth != null) {
                                // After a successful creation the new user is already signed in,
                                // so currentUser is set and the auth state listener also fires.
                                val user = auth!!.currentUser!!
                                // The display name is set in a second async call after the account
                                // exists; its result is only logged.
                                user.updateProfile(profileUpdates).addOnCompleteListener(ProfileUpdateListener)
                            }
                            signInDialog!!.dismiss()
                            hideKeyboardFromActivity()
                        } else {
                            // A failed task that carries no exception leaves the dialog open with
                            // no message.
                            if (task.exception != null) {
                                dismissDialogAndShowError(task.exception!!.localizedMessage!!)
                            }
                        }
                    }
                })
        }
    }

    private fun signInWithEmailPassword(email: String, password: String) {
        if (auth != null) {
            if (hostActivity == null) {
                hostActivity = activity
            }
            auth!!.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(hostActivity!!, object : OnCompleteListener<AuthResult?> {
                    override fun onComplete(task: Task<AuthResult?>) {
                        if (task.isSuccessful) {
                            // Only the dialog and keyboard are handled here; leaving the screen is
                            // left to the auth state listener.
                            signInDialog!!.dismiss()
                            hideKeyboardFromActivity()
                        } else {
                            if (task.exception != null) {
                                dismissDialogAndShowError(task.exception!!.localizedMessage!!)
                            }
                        }
                    }
                })
        }
    }

    private fun dismissDialogAndShowError(errorString: String) {
        // Runs before dismiss because it reads the focused view from the dialog's window, which
        // would have none once the dialog is closed.
        hideDialogKeyboard()
        signInDialog!!.dismiss()
        if (hostActivity != null) {
            // Anchored to the activity's content view, since the dialog has just been dismissed.
            Snackbar.make(hostActivity!!.findViewById(android.R.id.content), errorString, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun showErrorSnackbar(errorString: String) {
        if (hostActivity != null) {
            Snackbar.make(hostActivity!!.findViewById(android.R.id.content), errorString, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun hideKeyboardFromActivity() {
        if (hostActivity != null) {
            val inputMethodManager = hostActivity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard only when some view in the activity has focus; otherwise there is
            // no window token to pass.
            if (hostActivity!!.currentFocus?.windowToken != null) {
                inputMethodManager.hideSoftInputFromWindow(hostActivity!!.currentFocus!!.windowToken, 0)
            }
        }
    }

    private fun hideDialogKeyboard() {
        // Gets the input service through the dialog window's context, since the keyboard belongs
        // to the dialog's focused field.
        val inputMethodManager = signInDialog!!.window!!.decorView.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val focus = signInDialog!!.window!!.getCurrentFocus()
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Captures the host activity as soon as the fragment is attached, before any dialog or
        // sign-in callback can need it.
        hostActivity = activity
    }
}
