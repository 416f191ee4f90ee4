/*
 * Singleton supplier that returns the default FirebaseFirestore instance each time it is invoked.
 */
package com.example.akkurttv

import com.google.firebase.firestore.FirebaseFirestore

internal object FirestoreFactory : () -> FirebaseFirestore {
    override fun invoke(): FirebaseFirestore = FirebaseFirestore.getInstance()
}
