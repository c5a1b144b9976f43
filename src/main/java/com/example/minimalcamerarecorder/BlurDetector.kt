package com.example.minimalcamerarecorder

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * Rates each frame's sharpness as the variance of a Laplacian sampled on a grid of its luma plane.
 * After BLURRY_RUN blurry frames in a row it runs onBlurry, then onFinished, once.
 */
class BlurDetector(
    private val onBlurry: () -> Unit,
    private val onFinished: () -> Unit
) : ImageAnalysis.Analyzer {
    private var blurryFrames = 0
    private var reported = false

    override fun analyze(image: ImageProxy) {
        image.use {
            if (reported) return
            blurryFrames = if (sharpness(it) < SHARPNESS_THRESHOLD) blurryFrames + 1 else 0
            if (blurryFrames >= BLURRY_RUN) {
                reported = true
                onBlurry()
                onFinished()
            }
        }
    }

    private fun sharpness(image: ImageProxy): Double {
        val plane = image.planes[0]
        val luma = plane.buffer
        fun at(x: Int, y: Int) = luma.get(y * plane.rowStride + x).toInt() and 0xFF
        val step = maxOf(1, minOf(image.width, image.height) / GRID)
        var sum = 0.0
        var squares = 0.0
        var count = 0
        for (y in 1 until image.height - 1 step step) for (x in 1 until image.width - 1 step step) {
            val laplacian = 4 * at(x, y) - at(x - 1, y) - at(x + 1, y) - at(x, y - 1) - at(x, y + 1)
            sum += laplacian
            squares += laplacian.toDouble() * laplacian
            count++
        }
        if (count == 0) return Double.MAX_VALUE
        val mean = sum / count
        return squares / count - mean * mean
    }

    companion object {
        const val SHARPNESS_THRESHOLD = 60.0
        const val BLURRY_RUN = 8
        private const val GRID = 64
    }
}
