/*
 * Describes a relayed file, with derived readability and comparison size.
 */
package com.melderia.syncplay

/**
 * Readable needs a source or a nonzero size fully cached; attached media makes comparableSize 0.
 */
data class RelayFile(val id: String, val name: String, val size: Long, val duration: Double, val quickHash: String, val sources: Int, val cachedBytes: Long, val rate: Long, val media: GrowingMedia? = null) { val readable: Boolean get() = sources > 0 || (size > 0 && cachedBytes >= size); val comparableSize: Long get() = if (media != null) 0 else size }
