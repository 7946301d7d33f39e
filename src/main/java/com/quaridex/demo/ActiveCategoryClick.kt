/*
 * Builds a no-argument callback that passes the captured category to the change handler.
 */
package com.quaridex.demo

internal fun ActiveCategoryClick(cat: String, onActiveCategoryChange: (String) -> Unit): () -> Unit { return { onActiveCategoryChange(cat) } }
