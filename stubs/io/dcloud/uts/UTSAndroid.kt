// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: the host sets
// the application Context here when the app starts.
package io.dcloud.uts

import android.content.Context

object UTSAndroid {
    var appContext: Context? = null
}
