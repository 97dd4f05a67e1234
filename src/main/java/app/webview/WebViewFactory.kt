/*
 * Creates a WebView from a Context. On any Throwable it sleeps and retries, and the sleeps grow
 * with each try. Only the first failure is reported to Sentry, with API level and WebView package
 * version. When every try fails, it throws a RuntimeException whose cause is the last failure.
 */
package app.webview

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.AndroidRuntimeException
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter

object WebViewFactory : (Context) -> WebView {

  /**
   * Returns null if there is no current package or the lookup throws.
   */
  private fun getPackageVersion(context: Context): String? = try {
    WebViewCompat.getCurrentWebViewPackage(context)?.versionName
  } catch (ignored: Exception) {
    null
  }

  override fun invoke(context: Context): WebView {
    // Sleeps in milliseconds. One first try plus one retry after each sleep gives four tries,
    // attempts 0 to 3.
    val delays = listOf(100L, 300L, 800L)
    var attempts = 0
    var lastException: Throwable? = null

    while (attempts <= delays.size) {
      try {
        return WebView(context)
      } catch (throwable: Throwable) {
        lastException = throwable
        // A resource error is an AndroidRuntimeException caused by Resources.NotFoundException,
        // and it doubles the wait.
        val resourceError = throwable is AndroidRuntimeException &&
          throwable.cause is Resources.NotFoundException
        SentryLogcatAdapter.d(
            "WebViewFactory",
            "WebView creation failed (attempt ${attempts + 1}), resourceError=$resourceError. Exception: $throwable"
        )
        // Reporting only attempt 0 keeps the retries from sending further Sentry messages.
        if (attempts == 0) {
          Sentry.captureMessage(
              "WebView creation failed: ${throwable.javaClass.simpleName}, cause=${throwable.cause?.javaClass?.simpleName}, API=${Build.VERSION.SDK_INT}, webView=${getPackageVersion(context)}"
          )
        }
        if (attempts < delays.size) {
          // No sleep follows the last try. For example, a resource error on attempt 1 waits 300 *
          // 2 = 600 ms.
          val delay = if (resourceError) delays[attempts] * 2 else delays[attempts]
          try {
            // Blocks the calling thread. An interruption is swallowed and the loop goes on.
            Thread.sleep(delay)
          } catch (ignored: Exception) {
          }
        }
        attempts++
      }
    }

    SentryLogcatAdapter.d("WebViewFactory", "All WebView creation attempts failed, throwing final exception.")
    throw RuntimeException("Permanent WebView creation failure", lastException)
  }
}
