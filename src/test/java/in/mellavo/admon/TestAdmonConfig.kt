package `in`.mellavo.admon

/**
 * The host config the SDK's tests hand in: the game, its runtimes and experiment variants, and the
 * player's values, as each test sets them; tests override the feature switches they need.
 */
open class TestAdmonConfig(
    private val gid: Int,
    private val runtimeValues: Map<String, String> = emptyMap(),
    private val variantValues: Map<String, Int> = emptyMap(),
    private val hashParams: String = "",
    private val consent: Boolean = true,
    private val wallet: Int = 0,
    private val install: Long = -1L,
) : AdmonConfig() {
    override fun syncId() = "sync-1"
    override fun gameId() = gid
    override fun trackingId() = "track-1"
    override fun getRuntime(key: String) = runtimeValues[key] ?: ""
    override fun userHashParams() = hashParams
    override fun logException(exception: Exception) {}
    override fun isSubscriber() = false
    override fun walletBalance() = wallet
    override fun purchaseTimestamp() = -1L
    override fun hasConsent() = consent
    override fun installTimestamp() = install
    override fun totalIAPAmount() = 0.0
    override fun getExperimentVariant(experimentName: String) = variantValues[experimentName] ?: 0
}
