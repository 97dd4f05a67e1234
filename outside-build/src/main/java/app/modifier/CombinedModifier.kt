package app.modifier

import androidx.compose.ui.Modifier

/**
 * The CombinedModifier is used to combine two [Modifier]s into one [Modifier].
 * Folding visits the [outer] modifier before the [inner] one.
 */
class CombinedModifier(internal val outer: Modifier, internal val inner: Modifier) : Modifier {
    /**
     * The outer fold's result seeds the inner fold, so outer elements are visited first.
     */
    override fun <R> fold(initial: R, operation: (R, Modifier.Element) -> R): R =
        inner.fold(outer.fold(initial, operation), operation)

    override fun all(predicate: (Modifier.Element) -> Boolean): Boolean =
        outer.all(predicate) && inner.all(predicate)

    override fun then(other: Modifier): Modifier = ModifierUtils.then(this, other)

    override fun equals(other: Any?): Boolean =
        other is CombinedModifier && outer == other.outer && inner == other.inner

    /**
     * The hash depends on order, matching equals, which compares outer with outer and inner with
     * inner.
     */
    override fun hashCode(): Int = outer.hashCode() + 31 * inner.hashCode()

    /**
     * Elements a then b print as "[a, b]". An empty chain prints "[]".
     */
    override fun toString() = "[" + fold("") { acc, element ->
        if (acc.isEmpty())
            element.toString()
        else
            "$acc, $element"
    } + "]"
}
