/*
 * Disposes a Firestore listener registration held in a mutable reference, so whichever
 * registration is stored at dispose time is removed, and a null one is skipped.
 */
package com.example.akkurttv

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref

class PlayerScreenRegistrationDisposable(
    private val registration: Ref.ObjectRef<ListenerRegistration?>
) : DisposableEffectResult {
    override fun dispose() {
        registration.element?.remove()
    }
}
