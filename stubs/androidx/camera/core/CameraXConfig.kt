// Stand-in for CameraX's CameraXConfig (androidx.camera:camera-core), which no registry here serves:
// only the members that this app calls. The configuration carries no settings.
package androidx.camera.core

class CameraXConfig internal constructor() {
    interface Provider {
        fun getCameraXConfig(): CameraXConfig
    }

    companion object {
        internal fun create(): CameraXConfig = CameraXConfig()
    }
}
