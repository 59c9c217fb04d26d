package com.melderia.syncplay

/** Lookup that never finds a saved operator password. */
internal object SyncplayClientSavedOperatorPasswordClosure : (String) -> Nothing? {
    /**
     * Ignores its argument and yields null for every input.
     */
    override fun invoke(it: String): Nothing? = null
}
