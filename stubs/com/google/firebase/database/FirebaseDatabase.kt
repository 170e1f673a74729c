/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves: a small working
 * in-memory tree kept for the life of the process, with only the members that the app calls.
 */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicLong

class FirebaseDatabase private constructor() {

    val reference: DatabaseReference = DatabaseReference(null, null)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseError(val code: Int, val message: String)

/** One node of the tree: its key, its value and its children. */
class DatabaseReference internal constructor(val parent: DatabaseReference?, val key: String?) {

    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }

    private val children = LinkedHashMap<String, DatabaseReference>()

    var value: Any? = null
        private set

    fun child(path: String): DatabaseReference =
        path.split('/').filter { it.isNotEmpty() }.fold(this) { node, name ->
            synchronized(node.children) { node.children.getOrPut(name) { DatabaseReference(node, name) } }
        }

    /** A child under a new key that sorts after every key pushed before it. */
    fun push(): DatabaseReference = child("-" + java.lang.Long.toString(nextKey.incrementAndGet(), 36).padStart(12, '0'))

    fun setValue(value: Any?): Task<Void?> {
        this.value = value
        return Tasks.forResult(null)
    }

    fun setValue(value: Any?, listener: CompletionListener) {
        this.value = value
        listener.onComplete(null, this)
    }

    private companion object {
        val nextKey = AtomicLong(System.currentTimeMillis() * 1000)
    }
}
