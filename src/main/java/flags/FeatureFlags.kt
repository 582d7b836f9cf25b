package flags

/** The app's feature switch; P4buApplication turns it on when an API other than production is chosen. Off until set. */
object FeatureFlags {
    @Volatile
    private var enabled = false

    val instance get() = this

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
