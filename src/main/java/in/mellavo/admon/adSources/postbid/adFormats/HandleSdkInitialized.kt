/*
 * Forwards a network's SDK-initialized event to the model.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

internal suspend fun handleSdkInitialized(model: PbAdModel, network: String) {
    model.networkInitSuccess(network)
}
