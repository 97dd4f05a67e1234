/*
 * Lazily builds two 200×200 px cover bitmaps: a placeholder drawn from a drawable resource, and a
 * blank one made through CreateBitmap. Each is created on first access and then reused.
 */
package pl.wp.android.openfm.framework.music_service.notification

import android.content.Context
import android.graphics.Bitmap
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import app.core.main.base.util.bitmap.CreateBitmap
import app.core.main.base.util.bitmap.GetBitmapFromDrawable
import app.core.main.base.util.bitmap.ImageLoader
import pl.wp.android.openfm.R

class CoverWithPlaceholderProvider(
    private val context: Context,
    private val imageLoader: ImageLoader,
    private val getBitmapFromDrawable: GetBitmapFromDrawable,
    private val createBitmap: CreateBitmap
) {

    private val coverSize: Int = 200 //in px

    /**
     * Null when the drawable can't be loaded. toBitmap draws it at 200×200 with alpha (ARGB_8888),
     * whatever the drawable's own size.
     */
    private val placeholderCoverBitmap: Bitmap? by lazy {
        AppCompatResources.getDrawable(
            getBitmapFromDrawable.context,
            R.drawable.ic_cover_placeholder
        )?.toBitmap(coverSize, coverSize, Bitmap.Config.ARGB_8888)
    }

    /**
     * RGB_565 has no alpha and uses 2 bytes per pixel, so this bitmap takes 80,000 bytes instead
     * of 160,000.
     */
    private val emptyBitmap: Bitmap by lazy {
        createBitmap.createBitmap(coverSize, coverSize, Bitmap.Config.RGB_565)
    }
}
