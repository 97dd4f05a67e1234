/*
 * Extends Glide's AppGlideModule without overriding anything, so Glide's default options apply.
 */
package pl.wp.android.openfm.utils.image.glide

import com.bumptech.glide.module.AppGlideModule

class OpenFmGlideModule : AppGlideModule()
