package app.upload

import android.os.Handler
import android.os.Looper
import android.os.Message
import payloads.BasePayload

/** Runs the uploader's work on its dispatcher thread: queuing a payload, and flushing the queue. */
internal class DispatchHandler(looper: Looper, private val uploader: PayloadUploader) : Handler(looper) {

    /**
     * One looper thread runs these in order, so enqueue and flush never overlap.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // obj must be a BasePayload, or the cast throws here.
            REQUEST_ENQUEUE -> uploader.performEnqueue(msg.obj as BasePayload)
            REQUEST_FLUSH -> uploader.uploadPayload()
            else -> throw AssertionError("Unknown dispatcher message: ${msg.what}")
        }
    }

    companion object {
        const val REQUEST_ENQUEUE = 0
        const val REQUEST_FLUSH = 1
    }
}
