/*
 * Sends every Timber message to Crashlytics whatever its priority or tag, and records any attached
 * throwable as an exception.
 */
package io.tempmail.utils.logs

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log(message)
        t?.let { crashlytics.recordException(it) }
    }
}
