package com.melderia.syncplay

/** Request to upload a byte range of a file. */
data class UploadRequest(
    val id: String,
    val file: String,
    val size: Long,
    val quickHash: String,
    val offset: Long,
    val length: Long
)
