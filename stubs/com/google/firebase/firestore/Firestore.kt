// Stand-in for the Firebase Firestore SDK (not served by the registries here): only the members the app
// calls, keeping documents in this process as maps. Tasks are real play-services Tasks, already complete.
package com.google.firebase.firestore

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val docs = HashMap<String, Map<String, Any?>>()
    internal val listeners = HashMap<String, MutableList<EventListener<DocumentSnapshot>>>()

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(path: String) = DocumentReference(db, "${this.path}/$path")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    private fun snapshot() = DocumentSnapshot(synchronized(db) { db.docs[path] })

    /** Like the real client with nothing cached, a read fails while the device has no network. */
    fun get(): Task<DocumentSnapshot> =
        if (online()) Tasks.forResult(snapshot()) else Tasks.forException(FirebaseFirestoreException("Failed to get document because the client is offline."))

    // A stand-in has no initialisation hook, so the application Context comes from the hidden
    // ActivityThread.currentApplication() by reflection.
    private fun online(): Boolean {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        val connectivity = app.getSystemService(ConnectivityManager::class.java) ?: return true
        return connectivity.activeNetworkInfo?.isConnected == true
    }

    /** Replaces the whole document with a copy of [data] and tells every listener of it. */
    fun set(data: Map<String, Any?>): Task<Void> {
        val targets = synchronized(db) {
            db.docs[path] = LinkedHashMap(data)
            db.listeners[path].orEmpty().toList()
        }
        val snap = snapshot()
        targets.forEach { deliver(it, snap) }
        return Tasks.forResult(null)
    }

    /** Delivers the current snapshot once, then one per write, on the main looper. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        synchronized(db) { db.listeners.getOrPut(path) { mutableListOf() } += listener }
        deliver(listener, snapshot())
        return ListenerRegistration { synchronized(db) { db.listeners[path]?.remove(listener) } }
    }

    private fun deliver(listener: EventListener<DocumentSnapshot>, snap: DocumentSnapshot) {
        Handler(Looper.getMainLooper()).post {
            if (synchronized(db) { db.listeners[path]?.contains(listener) == true }) listener.onEvent(snap, null)
        }
    }
}

class DocumentSnapshot internal constructor(val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
