package app.modifier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.platform.NoInspectorInfo

/**
 * Materializes the [composed] elements in the [modifier] chain into a new modifier chain.
 */
fun materializeCurrent(composer: Composer, modifier: Modifier): Modifier =
    materializeCore(composer, modifier)

/**
 * Appends a [ComposedModifierElement] built from [inspectorInfo] and [factory] to this modifier.
 */
fun Modifier.composed(
    inspectorInfo: InspectorInfo.() -> Unit = NoInspectorInfo,
    factory: @Composable Modifier.() -> Modifier,
): Modifier = this.then(ComposedModifierElement(inspectorInfo, factory))

/**
 * Materializes the [composed] elements in the [modifier] chain into a new modifier chain.
 * Elements created by [composed] are replaced by the modifiers their factories produce.
 */
private fun materializeCore(composer: Composer, modifier: Modifier): Modifier {
    // Fast path: no group is started and the same instance is returned.
    if (modifier.all { it !is ComposedModifierElement }) {
        // there are no composed modifiers, skip
        return modifier
    }
    // The start and end must stay paired on every path past the early return.
    composer.startReplaceableGroup(1219399079)
    val result = modifier.fold<Modifier>(Modifier) { acc, element ->
        val resultElement = if (element is ComposedModifierElement) {
            // the composable factory is invoked directly with the composer
            @Suppress("UNCHECKED_CAST")
            val factory = element.factory as Modifier.(Composer, Int) -> Modifier
            // The cast relies on a composable lambda taking the composer and a changed-flags int.
            // Passing 0 gives no change information.
            val materialized = factory(Modifier, composer, 0)
            // The factory's output may itself hold composed elements, so it is materialized
            // recursively.
            materializeCurrent(composer, materialized)
        } else {
            element
        }
        // The fold starts from the empty Modifier, so the original element order is kept.
        acc.then(resultElement)
    }
    composer.endReplaceableGroup()
    return result
}

/**
 * Same as [materializeCore], but wrapped in its own replace group.
 */
fun materializeWithGroup(composer: Composer, modifier: Modifier): Modifier {
    // This group wraps the replaceable group materializeCore opens when composed elements exist.
    composer.startReplaceGroup(439770924)
    val result = materializeCore(composer, modifier)
    composer.endReplaceGroup()
    return result
}
