// Stand-in for Play services' Task (com.google.android.gms:play-services-tasks), only as the
// messaging stand-in beside it needs it: a result that is already complete, or failed.
package com.google.android.gms.tasks

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val isComplete: Boolean get() = true
    val isSuccessful: Boolean get() = exception == null
    val result: T get() = if (exception == null) value as T else throw IllegalStateException(exception)

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> { listener(this); return this }

    companion object {
        fun <T> done(value: T): Task<T> = Task(value, null)
        fun <T> failed(e: Exception): Task<T> = Task(null, e)
    }
}
