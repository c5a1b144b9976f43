/*
 * Gives CameraX the default Camera2-based configuration when it initializes through the
 * application.
 */
package com.example.minimalcamerarecorder

import android.app.Application
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig

class RecorderApplication : Application(), CameraXConfig.Provider {
    override fun getCameraXConfig(): CameraXConfig {
        return Camera2Config.defaultConfig()
    }
}
