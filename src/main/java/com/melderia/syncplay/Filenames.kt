package com.melderia.syncplay

import java.security.MessageDigest

/** MD5 of the text's UTF-8 bytes, as lowercase hex. */
fun md5Hex(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
