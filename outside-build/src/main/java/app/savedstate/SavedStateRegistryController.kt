/*
 * Wraps a SavedStateRegistryImpl that only create builds, and forwards attach, restore and save
 * calls to it. The exposed savedStateRegistry is built over that same impl, so registry reads see
 * what those calls change.
 */
package app.savedstate

import android.os.Bundle
import app.savedstate.impl.SavedStateRegistryImpl

class SavedStateRegistryController private constructor(private val controller: SavedStateRegistryImpl) {

  val savedStateRegistry: SavedStateRegistry = SavedStateRegistry(controller)

  fun performAttach() {
    controller.performAttach()
  }

  fun performRestore(savedBundle: Bundle?) {
    controller.performRestore(savedBundle)
  }

  fun performSave(outBundle: Bundle) {
    controller.performSave(outBundle)
  }

  companion object {
    @JvmStatic
    fun create(owner: SavedStateOwner): SavedStateRegistryController {
      // The impl gets a callback that, when it runs, adds a SavedStateRecreator observer to the
      // owner's lifecycle.
      val controller = SavedStateRegistryImpl(
          owner,
          { restoreStateOnRecreate(owner) }
      )
      return SavedStateRegistryController(controller)
    }

    private fun restoreStateOnRecreate(owner: SavedStateOwner) {
      owner.lifecycle.addObserver(SavedStateRecreator(owner))
    }
  }
}
