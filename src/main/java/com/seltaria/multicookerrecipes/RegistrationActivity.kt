package com.seltaria.multicookerrecipes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts RegistrationFragment outside HomeActivity, for example when a signed-out user wants to
 * write a review. The intent extra "fromActivity" is handed to the fragment as its argument; with
 * "Recipe" the fragment closes this screen once the user is signed in.
 */
class RegistrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            val registrationFragment = RegistrationFragment()
            val arguments = Bundle()
            arguments.putString("fromActivity", intent.getStringExtra("fromActivity") ?: "")
            registrationFragment.arguments = arguments
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.container, registrationFragment)
            fragmentTransaction.commit()
        }
    }
}
