// Stand-in for CameraX's PreviewView (androidx.camera:camera-view), which no registry here serves:
// a black view whose surface provider Preview takes; no preview pixels reach it.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    /**
     * Unlike CameraX's provider, this one answers no surface request.
     */
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.BLACK)
    }
}
