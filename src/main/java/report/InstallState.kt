package report

/** Where an app's install stands when it is reported. */
enum class InstallState {
    Installed,
    InstallFail
}
