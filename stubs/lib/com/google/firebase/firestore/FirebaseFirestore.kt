// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here serves.
// A small document store on this machine: each document is a JSON file <dir>/<collection>/<id>.json, where
// <dir> is the system property dinotv.firestore.dir or else <java.io.tmpdir>/dinotv-firestore, so what one
// run writes the next one reads. Calls run at once, one at a time, and answer through play-services Tasks.
// set(..., SetOptions.merge()) merges maps field by field, as Firestore does; numbers read back as Long or Double.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.File

class SetOptions private constructor() {
    companion object {
        fun merge() = SetOptions()
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String) = get(field) as String?
    fun getLong(field: String) = (get(field) as Number?)?.toLong()
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(val firestore: FirebaseFirestore, internal val path: String) {
    fun get(): Task<DocumentSnapshot> = firestore.call { firestore.read(this) }

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> =
        firestore.call { firestore.write(this, data); null }
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<Pair<DocumentReference, Map<String, Any?>>>()

    fun get(documentRef: DocumentReference) = firestore.read(documentRef)

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions): Transaction {
        writes += documentRef to data
        return this
    }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }
}

class FirebaseFirestore private constructor() {
    private val gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val dir
        get() = System.getProperty("dinotv.firestore.dir")
            ?: File(System.getProperty("java.io.tmpdir"), "dinotv-firestore").path

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    /** Reads see the store as it is; writes land together once [updateFunction] returns, none if it throws. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = call {
        val tx = Transaction(this)
        updateFunction.apply(tx).also { tx.writes.forEach { (doc, data) -> write(doc, data) } }
    }

    internal fun <T> call(block: () -> T): Task<T> = TaskCompletionSource<T>().apply {
        try {
            setResult(synchronized(this@FirebaseFirestore) { block() })
        } catch (e: Exception) {
            setException(e)
        }
    }.task

    private fun file(doc: DocumentReference) = File(dir, doc.path + ".json")

    @Suppress("UNCHECKED_CAST")
    private fun load(doc: DocumentReference) =
        file(doc).takeIf { it.exists() }?.let { gson.fromJson(it.readText(), Map::class.java) as Map<String, Any?> }

    internal fun read(doc: DocumentReference) = DocumentSnapshot(load(doc))

    internal fun write(doc: DocumentReference, data: Map<String, Any?>) {
        file(doc).apply { parentFile?.mkdirs() }.writeText(gson.toJson(merge(load(doc) ?: emptyMap(), data)))
    }

    @Suppress("UNCHECKED_CAST")
    private fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> = old + new.mapValues { (k, v) ->
        val o = old[k]
        if (o is Map<*, *> && v is Map<*, *> && v.isNotEmpty()) merge(o as Map<String, Any?>, v as Map<String, Any?>) else v
    }

    companion object {
        private val instance = FirebaseFirestore()
        fun getInstance() = instance
    }
}
