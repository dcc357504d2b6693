// Stand-in for the np protection library, which no registry here serves: it protects and shows nothing.
package np

import android.app.Activity

object Protection {
    fun attach(activity: Activity) {}
}

object Loader {
    fun show() {}
}
