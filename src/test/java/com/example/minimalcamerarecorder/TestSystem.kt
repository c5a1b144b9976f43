package com.example.minimalcamerarecorder

import android.Manifest
import android.app.Application
import com.example.minimalcamerarecorder.stubs.MediaStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the phone's system gives the app: the camera permission and a media provider. */
fun installSystem(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
}
