/*
 * Gives a shared value that throws UnsupportedOperationException with the NO_GETTER message
 * whenever it is read.
 */
package com.ralvenix

const val NO_GETTER = "Property does not have a getter"

val noGetter: Nothing get() = throw UnsupportedOperationException(NO_GETTER)
