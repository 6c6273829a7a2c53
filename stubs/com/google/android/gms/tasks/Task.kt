// Plain stand-in for Google Play services' Task API: the in-memory data layer finishes its work at
// once, so a task is complete when made and calls each listener back straight away.
package com.google.android.gms.tasks

class Task<T>(val result: T) {
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        // Calls back inline; Play services posts it to the main thread.
        listener.onComplete(this)
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}
