package com.fenvatia.drivesafe

// Selects the first element of a permission pair.
internal object MissingPermissionName : (Pair<String, String>) -> CharSequence {
    /**
     * Returns only the first value of the pair; the second is dropped.
     */
    override fun invoke(it: Pair<String, String>): CharSequence {
        return it.first
    }
}
