/*
 * Invoking it clears the activity's image analyzer on the UI thread, skipping a null
 * imageAnalysis.
 */
package com.example.minimalcamerarecorder

class BlurDetectorClearAnalyzerAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            activity.imageAnalysis?.clearAnalyzer()
        }
    }
}
