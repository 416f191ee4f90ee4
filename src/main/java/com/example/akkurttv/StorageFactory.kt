/*
 * Returns the default FirebaseStorage instance each time the lambda is called.
 */
package com.example.akkurttv

import com.google.firebase.storage.FirebaseStorage

internal val storageFactory: () -> FirebaseStorage = { FirebaseStorage.getInstance() }
