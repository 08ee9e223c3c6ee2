// Stand-in for firebase-auth-ktx's `Firebase.auth` (firebase-auth cannot be had here): the
// stand-in FirebaseAuth through the real com.google.firebase.ktx.Firebase object.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
