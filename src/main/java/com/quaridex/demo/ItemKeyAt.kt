/*
 * Builds an index-to-key function that applies the key function to the item at that index; an
 * index outside the list throws.
 */
package com.quaridex.demo

private fun ItemKeyAt(key: (Any?) -> Any?, items: List<Any?>): Function1<Int, Any?> { return { index -> key(items[index]) } }
