package app.manager

/**
 * What the warning screen does once it is closed.
 */
enum class WarnAction {
    /** An app opened in front was blocked: back to this desktop. */
    FApp,

    /** An app playing audio was blocked: its playback is stopped, then back to this desktop. */
    FAudio,

    /** The app kept in front while the navigation bar is hidden: back into that app. */
    FKeepApp,

    /** The device-admin rights are broken: the tip only. */
    FMdmTip,

    /** A settings message: the tip only. */
    FSetItem
}
