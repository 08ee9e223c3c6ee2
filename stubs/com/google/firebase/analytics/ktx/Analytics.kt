// Stand-in for firebase-analytics-ktx's `Firebase.analytics` (that artifact cannot be had here):
// the real FirebaseAnalytics (firebase-analytics) for the context of the default FirebaseApp.
package com.google.firebase.analytics.ktx

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)
