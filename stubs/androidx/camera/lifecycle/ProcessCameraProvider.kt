// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which no registry here
// serves: only the members this app calls. Binding marks the use cases bound until the owner is destroyed.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        useCases.forEach { it.bound = true }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) useCases.forEach { it.bound = false }
        })
    }

    companion object {
        /**
         * The future is already complete when returned, whereas CameraX completes it only once its
         * initialization finishes.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider()) }
    }
}
