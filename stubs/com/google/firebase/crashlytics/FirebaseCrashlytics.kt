// Stand-in for Firebase Crashlytics, which needs a Firebase project: keeps the logs and exceptions given.
package com.google.firebase.crashlytics

object FirebaseCrashlytics {

    val logs = mutableListOf<String>()
    val exceptions = mutableListOf<Throwable>()

    fun getInstance() = this

    /**
     * Only stored, never sent to Firebase.
     */
    fun log(message: String) = logs.add(message)

    fun recordException(throwable: Throwable) = exceptions.add(throwable)
}
