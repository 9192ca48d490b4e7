/*
 * Closes the activity on a second back press that comes within two seconds of the first one; any
 * other press records its time and shows a short warning toast.
 */
package co.belrador.next.kls.com.handler

import android.app.Activity
import android.os.SystemClock
import android.widget.Toast

class AppFinishHandler(private val activity: Activity) {

    private val FINISH_INTERVAL = 2000L
    private var backPressedTime: Long? = null

    fun onBackPressed() {
        val now = SystemClock.elapsedRealtime()
        val last = backPressedTime
        // The time is null until the first press, so the first press always warns.
        if (last != null && now - last <= FINISH_INTERVAL) {
            activity.finish()
        } else {
            backPressedTime = now
            Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show()
        }
    }
}
