/*
 * Bundles a folder name, a directory and a title into one record compared by value.
 */
package storage.cairn.android

data class Place(val folder: String, val dir: String, val title: String)
