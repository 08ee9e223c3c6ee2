// Stand-in for firebase-storage-ktx's storageMetadata { } builder (firebase-storage cannot be had
// here): builds a stand-in StorageMetadata.
package com.google.firebase.storage.ktx

import com.google.firebase.storage.StorageMetadata

fun storageMetadata(init: StorageMetadata.Builder.() -> Unit): StorageMetadata {
    val builder = StorageMetadata.Builder()
    builder.init()
    return builder.build()
}
