package com.quarilin.management

/**
 * Returns the opposite of flag: true gives false, false gives true.
 */
private fun invertFlag(flag: Boolean): Boolean = flag.not()
