package app.webview

sealed class NavigationCommand {
  data object GoBack : NavigationCommand()

  data class LoadUrl(
    val url: String
  ) : NavigationCommand()

  data class EvaluateJavascriptWithResult(
    val script: String,
    val label: String,
    val onResult: (String) -> Unit = { result: String ->
    }
  ) : NavigationCommand()
}
