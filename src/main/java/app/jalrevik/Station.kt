/*
 * Immutable model of one station: id, name and slug are required, and every other attribute has a
 * null, false, zero or empty default, so partial data still builds an instance.
 */
package app.jalrevik

/**
 * Equality and hashing cover all fifteen properties, so copies that differ only in a priority are
 * unequal.
 */
data class Station(
    val id: Int,
    val name: String,
    val slug: String,
    val streamUrl: String? = null,
    val logoUrl: String? = null,
    val premium: Boolean = false,
    val sponsored: Boolean = false,
    val isNew: Boolean = false,
    val top: Boolean = false,
    val contentType: String? = null,
    val description: String? = null,
    val primaryCategoryId: Int? = null,
    val categoryIds: List<Int> = emptyList(),
    val attractivenessPriority: Int = 0,
    val recommendedPriority: Int = 0
)
