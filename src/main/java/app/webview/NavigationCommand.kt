/*
 * Commands for a WebView: go back, load a URL, or run a script whose result callback ignores it by
 * default.
 */
package app.webview

sealed class NavigationCommand {
  data object GoBack : NavigationCommand()

  data class LoadUrl(
    val url: String
  ) : NavigationCommand()

  data class EvaluateJavascript(
    val script: String,
    val source: String,
    val onResult: (String) -> Unit = { result: String ->
    }
  ) : NavigationCommand()
}
