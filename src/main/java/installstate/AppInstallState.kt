package installstate

/** Where an app's download and install stand when it is reported. */
enum class AppInstallState {
    NONE,
    DownLoading,
    DownLoadFail,
    Installing,
    Installed,
    InstallFail
}
