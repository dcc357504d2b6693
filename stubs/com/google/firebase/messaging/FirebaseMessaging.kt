// Stand-in for Firebase Cloud Messaging, which needs a Firebase project: makes a token once per install.
package com.google.firebase.messaging

import android.app.ActivityThread
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object FirebaseMessaging {

    val token
        get() = ActivityThread.currentApplication().getSharedPreferences("fcm", 0).run {
            // Already complete, unlike the real, asynchronous token task.
            Tasks.forResult(getString("token", null) ?: UUID.randomUUID().toString().also { edit().putString("token", it).apply() })
        }

    fun getInstance() = this
}
