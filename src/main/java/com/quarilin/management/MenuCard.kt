/*
 * Bundles four strings into a value class visible only within this file.
 */
package com.quarilin.management

private data class MenuCard(
    val id: String,
    val title: String,
    val hint: String,
    val mark: String
)
