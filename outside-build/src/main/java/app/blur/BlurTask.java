/*
 * Looks up a cached bitmap by the request's blur cache key, optionally blurs it with
 * RenderScript's intrinsic blur, and posts the resulting drawable to the main-thread handler
 * through ApplyDrawable. Blurring is skipped when disabled or when the radius falls outside (0,
 * 25].
 */
package app.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import core.BaseTask;
import core.MainHandlers;
import imaging.BitmapMemoryCache;
import imaging.BlurOptions;

final class BlurTask extends BaseTask {
  final ImageRequest request;

  BlurTask(ImageRequest request, RequestParams params) {
    this.request = request;
  }

  @Override
  public final void run() {
    Bitmap bitmap = BitmapMemoryCache.getInstance()
                                     .get(request.config.blur.cacheKey);
    // On a cache miss the task ends without posting anything.
    if(bitmap != null) {
      BitmapMemoryCache.markAccessed();

      BlurOptions  opts = request.config.blur;
      boolean blurEnabled = opts.enabled;
      float   radius      = opts.radius;
      Context context     = request.context;
      BitmapDrawable drawable;

      // ScriptIntrinsicBlur only accepts radii in (0, 25]
      if(!blurEnabled || radius <= 0  || radius > 25) {
        drawable = new BitmapDrawable(context.getResources(), bitmap);
      } else {

        // Any RuntimeException from these steps falls back to the unblurred bitmap, so a drawable
        // is always posted. The RenderScript context is destroyed either way.
        RenderScript rs = null;
        try {
          Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
          Bitmap blurred = Bitmap.createBitmap(scaled);
          rs = RenderScript.create(context);
          // The element is four unsigned 8-bit channels per pixel, the layout the bitmap-backed
          // allocations are read and written in.
          ScriptIntrinsicBlur rsBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
          Allocation input = Allocation.createFromBitmap(rs, scaled);
          Allocation output = Allocation.createFromBitmap(rs, blurred);

          rsBlur.setRadius(radius);
          rsBlur.setInput(input);
          // The blur writes only into the output allocation, so the copy below is what puts the
          // blurred pixels into the bitmap.
          rsBlur.forEach(output);

          output.copyTo(blurred);
          input.destroy();
          output.destroy();
          rsBlur.destroy();
          drawable = new BitmapDrawable(context.getResources(), blurred);
        } catch(RuntimeException ignored) {
          // fall back to the unblurred bitmap
          drawable = new BitmapDrawable(context.getResources(), bitmap);
        } finally {
          // rs stays null if the exception came before RenderScript.create, so the check avoids a
          // NullPointerException here.
          if(rs != null) rs.destroy();
        }
      }

      // hand the resulting drawable back to the main thread
      MainHandlers
          .handler
          .post(new ApplyDrawable(this, drawable));
    }
  }
}
