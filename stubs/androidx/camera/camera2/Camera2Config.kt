// Stand-in for CameraX's Camera2Config (androidx.camera:camera-camera2), which no registry here
// serves: the default configuration that RecorderApplication hands to CameraX.
package androidx.camera.camera2

import androidx.camera.core.CameraXConfig

object Camera2Config {
    @JvmStatic
    fun defaultConfig(): CameraXConfig = CameraXConfig.create()
}
