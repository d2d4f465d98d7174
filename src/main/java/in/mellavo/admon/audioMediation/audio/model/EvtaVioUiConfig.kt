/*
 * The host's banner UI for an EvtaVio audio ad: a layout resource and the ids of its skip text,
 * timer text and banner image. AndroidEvtaVioMediation inflates the layout and finds the views by
 * these ids; 0 means unset.
 */
package `in`.mellavo.admon.audioMediation.audio.model

class EvtaVioUiConfig {
    var evtaVioBannerUi: Int = 0
    var adSkip: Int = 0
    var adTimerRectangle: Int = 0
    var adRectangle: Int = 0
}
