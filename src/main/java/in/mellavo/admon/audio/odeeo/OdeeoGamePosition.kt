/*
 * Decides where and how large the Odeeo audio icon appears, based on the game id, the UI variant
 * and whether the device is a tablet. setLogoPosition first recomputes the four fields through
 * updateLogoPosition and then applies them to the given AdUnit. Some layouts add the display
 * cutout's safe inset, converted from pixels to dp, to keep the icon clear of it.
 */
package `in`.mellavo.admon.audio.odeeo

import android.content.res.Resources
import android.os.Build
import android.view.DisplayCutout
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import io.odeeo.sdk.AdPosition.IconPosition
import io.odeeo.sdk.AdUnit

internal class OdeeoGamePosition {
    private var position: IconPosition? = null
    private var size = 0
    private var xOffset = 0
    private var yOffset = 0

    /**
     * Every branch assigns position, xOffset and yOffset, so no value from an earlier call carries
     * over and position is non-null afterwards.
     */
    private fun updateLogoPosition(gameId: Int, uiVariant: Int) {
        val isTab = AndroidDeviceUtil.isTablet
        val screenHeight = AndroidDeviceUtil.screenHeight.toDouble()
        val screenWidth = AndroidDeviceUtil.screenWidth.toDouble()
        // Height over width, used only by the phone layout of game 17 variant 1.
        val screenRatio = screenHeight / screenWidth
        when (gameId) {
            14 -> {
                position = IconPosition.CenterRight
                if (isTab) {
                    xOffset = 0
                    yOffset = -60
                } else {
                    xOffset = 0
                    yOffset = -20
                }
            }
            9 -> {
                position = IconPosition.CenterRight
                if (isTab) {
                    xOffset = 0
                    yOffset = -60
                } else {
                    xOffset = 0
                    yOffset = -20
                }
            }
            17 -> if (uiVariant == 1) {
                position = IconPosition.CenterLeft
                if (isTab) {
                    xOffset = 5
                    yOffset = 200 + 10
                } else {
                    xOffset = 2
                    yOffset = 140
                    // Shorter screens move the icon up: 2400x1080 (about 2.22) keeps 140,
                    // 2000x1080 (about 1.85) gives 125, and 1600x1000 (1.6) gives 110.
                    if (screenRatio <= 16.0 / 9) yOffset =
                        140 - 30 else if (screenRatio <= 17.0 / 9) yOffset = 140 - 15
                }
            } else {
                position = IconPosition.TopRight
                if (isTab) {
                    xOffset = 5
                    yOffset = 5
                } else {
                    xOffset = 0
                    yOffset = 0
                }
            }
            22 -> {
                position = IconPosition.TopRight
                xOffset = 0
                if (AndroidDeviceUtil.isTablet) yOffset =
                    135 else {
                    var topSafeArea = 0
                    try {
                        // Display.getCutout exists only from API 29, so older devices keep a zero
                        // inset.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val displayCutout: DisplayCutout? =
                                AdmonMediationSettings.instance.activity!!.windowManager
                                    .defaultDisplay.cutout
                            val dm = Resources.getSystem().displayMetrics
                            if (displayCutout != null) {
                                // Pixels divided by density give dp, so 96 px at density 3.0
                                // becomes 32.
                                topSafeArea = Math.round(displayCutout.safeInsetTop / dm.density)
                            }
                        }
                    } catch (e: Exception) {
                        // On failure the inset stays 0, so the minimum offset below still applies.
                        Logger.e(
                            "Audio:",
                            "Odeeo: exception while updating Odeeo logo ad position",
                            e
                        )
                    }
                    // The offset is at least 85: a 32 dp inset gives 98, and with no cutout 66 is
                    // raised to 85.
                    yOffset =
                        java.lang.Double.max(
                            (66 + topSafeArea).toDouble(),
                            85.0
                        )
                            .toInt()
                }
            }
            11, 15 -> {
                xOffset = 0
                if (uiVariant == 2) {
                    position = IconPosition.CenterLeft
                    yOffset = if (isTab) -60 else -20
                } else if (uiVariant == 10) {
                    position = IconPosition.BottomRight
                    if (AndroidDeviceUtil.isTablet) yOffset =
                        10 else {
                        var bottomSafeArea = 0
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val displayCutout: DisplayCutout? =
                                    AdmonMediationSettings.instance.activity!!.windowManager
                                        .defaultDisplay.cutout
                                val dm = Resources.getSystem().displayMetrics
                                if (displayCutout != null) {
                                    bottomSafeArea =
                                        Math.round(displayCutout.safeInsetBottom / dm.density)
                                }
                            }
                        } catch (e: Exception) {
                            Logger.e("Audio:", "Error in setting odeeo audio ads UI", e)
                        }
                        // Adds 10 to the bottom inset, with a floor of 15: no cutout gives 15, and
                        // a 63 px inset at density 2.625 becomes 24, which gives 34.
                        yOffset =
                            java.lang.Double.max(
                                (5 + bottomSafeArea + 5).toDouble(),
                                15.0
                            )
                                .toInt()
                    }
                } else {
                    position = IconPosition.CenterRight
                    yOffset = if (isTab) -60 else -20
                }
            }
            else -> {
                // Any game id not listed gets the top-left corner with no offset.
                position = IconPosition.TopLeft
                xOffset = 0
                yOffset = 0
            }
        }
        // Applied for every game id: 90 on tablets and 70 otherwise.
        size = if (isTab) 90 else 70
    }

    /**
     * Each call recomputes from current values, so updateLogoAds can move an existing icon.
     */
    fun setLogoPosition(adUnit: AdUnit, gameId: Int, uiVariant: Int) {
        updateLogoPosition(gameId, uiVariant)
        adUnit.setIconPosition(position!!, xOffset, yOffset)
        adUnit.setIconSize(size)
    }
}
