/*
 * Holds one replaceable IM clearer; clearImViaHook returns null until a clearer is installed.
 */
package com.meldelor.sdk.core.storage

object MeldelorCacheHooks {
    /**
     * Volatile, so a clearer installed on one thread is seen on others.
     */
    @Volatile
    private var imClearer: ImClearer? = null

    @JvmStatic
    fun installImClearer(clearer: ImClearer?) {
        imClearer = clearer
    }

    internal fun clearImViaHook(): Pair<ImCacheWipeStats, Boolean>? = imClearer?.clear()

    fun interface ImClearer {
        fun clear(): Pair<ImCacheWipeStats, Boolean>
    }
}
