/*
 * Invoking it posts the activity's one-time blur reminder onto the UI thread.
 */
package com.example.minimalcamerarecorder

class BlurDetectorReminderAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            activity.showBlurReminderOnce()
        }
    }
}
