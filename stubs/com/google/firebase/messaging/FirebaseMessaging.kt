// Stand-in for Firebase Cloud Messaging, which needs a Firebase project's config and Google's
// servers: its token is made once per run of the app.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Tasks
import java.util.UUID

object FirebaseMessaging {

    val token = Tasks.forResult(UUID.randomUUID().toString())

    fun getInstance() = this
}
