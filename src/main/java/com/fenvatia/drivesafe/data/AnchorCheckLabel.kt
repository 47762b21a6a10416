/*
 * Returns the given label prefixed with a fixed mark and one space, as a (String) -> CharSequence
 * function object.
 */
package com.fenvatia.drivesafe.data

internal object AnchorCheckLabel : (String) -> CharSequence {
    override fun invoke(label: String): CharSequence {
        return "\u2713 $label"
    }
}
