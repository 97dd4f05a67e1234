/*
 * Stores a SavedStateOwner in a view tag and finds the nearest one by walking up from a view
 * through its parents.
 */
package app.savedstate

import android.view.View
import app.viewtree.ViewParentHelper

fun findViewTreeOwner(view: View): SavedStateOwner? =
    generateSequence(view) { current ->
      val parent = ViewParentHelper.getParent(current)
      // A non-View parent ends the walk.
      if (parent is View) parent else null
    }.firstNotNullOfOrNull { view ->
      view.getTag(ViewTreeOwnerTags.viewTreeOwner) as? SavedStateOwner
    }

fun setViewTreeOwner(view: View, owner: SavedStateOwner?) {
  view.setTag(ViewTreeOwnerTags.viewTreeOwner, owner)
}
