/*
 * Callback that reports bytes written so far against the total content length.
 */
package com.example.sarayeshahzadeh

interface ProgressListener {
    fun onProgress(bytesWritten: Long, contentLength: Long)
}
