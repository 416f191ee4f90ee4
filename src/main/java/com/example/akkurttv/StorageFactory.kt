package com.example.akkurttv

import com.google.firebase.storage.FirebaseStorage

/**
 * Invoked per use, so getInstance() runs only when storage is needed.
 */
private val storageFactory: () -> FirebaseStorage = { FirebaseStorage.getInstance() }
