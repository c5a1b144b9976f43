// Stand-in for CameraX's use cases (androidx.camera:camera-core), which no registry here serves: only the
// members this app calls. A camera is a device: no preview pixels reach Preview, ImageCapture saves a plain
// frame as a real JPEG, ImageAnalysis keeps its analyzer so that the start or a test can hand it frames.
package androidx.camera.core

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.nio.ByteBuffer
import java.util.concurrent.Executor

abstract class UseCase {
    internal var bound = false
}

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    // No preview pixels exist, so the provider is not kept.
    fun setSurfaceProvider(provider: SurfaceProvider?) = Unit

    class Builder { fun build() = Preview() }
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    class OutputFileOptions private constructor(
        internal val resolver: ContentResolver,
        internal val collection: Uri,
        internal val values: ContentValues
    ) {
        class Builder(private val resolver: ContentResolver, private val collection: Uri, private val values: ContentValues) {
            fun build() = OutputFileOptions(resolver, collection, values)
        }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder { fun build() = ImageCapture() }

    /**
     * The insert and the JPEG write run on the caller's thread before returning, and only the
     * callback goes through the executor; CameraX captures asynchronously.
     */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val uri = if (bound) options.resolver.insert(options.collection, options.values) else null
        val error = when {
            !bound -> ImageCaptureException("Not bound to a camera")
            uri == null -> ImageCaptureException("Insert into ${options.collection} failed")
            else -> runCatching { writeFrame(options.resolver, uri) }.exceptionOrNull()?.let {
                options.resolver.delete(uri, null, null)
                ImageCaptureException("Writing $uri failed", it)
            }
        }
        executor.execute {
            if (error == null) callback.onImageSaved(OutputFileResults(uri)) else callback.onError(error)
        }
    }

    private fun writeFrame(resolver: ContentResolver, uri: Uri) {
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        resolver.openOutputStream(uri)!!.use { check(frame.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
        frame.recycle()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    var analyzer: Analyzer? = null
        private set

    /**
     * The executor is ignored and the stub never delivers frames itself, whereas CameraX calls the
     * analyzer on that executor for each camera frame.
     */
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    class Builder { fun build() = ImageAnalysis() }
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}
