/*
 * Copies the wrapped body into memory first so its full size is known, then writes it to the sink
 * in chunks of at most 8192 bytes, reporting progress after each chunk.
 */
package com.example.sarayeshahzadeh

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink

/**
 * Writes the wrapped body and reports the bytes written so far against its total length.
 */
class ProgressRequestBody(private val body: RequestBody, private val listener: ProgressListener) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val buffer = Buffer()
        body.writeTo(buffer)
        val total = buffer.size
        var written = 0L
        while (!buffer.exhausted()) {
            // For a body of 20000 bytes the chunks are 8192, 8192 and 3616, reporting 8192, 16384
            // and 20000 of 20000.
            val count = minOf(8192L, buffer.size)
            sink.write(buffer, count)
            written += count
            listener.onProgress(written, total)
        }
    }
}
