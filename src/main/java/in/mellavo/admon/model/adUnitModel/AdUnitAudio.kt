/*
 * A serializable AdUnit subtype that adds no fields or logic; its public constructor forwards all
 * six values to AdUnit unchanged, in the same order.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable

// All serialized state lives in AdUnit
@Serializable
class AdUnitAudio : AdUnit {
    /**
     * Being private, this no-argument path is closed to outside callers, so they must supply all
     * six values.
     */
    private constructor() : super()

    // Secondary constructor to match super's simplified constructor signature
    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackAdType: String,
        mediationSource: Int
    ) : super(
        name,
        mediationAdType,
        gamePlacement,
        adUnitId,
        trackAdType,
        mediationSource
    )

}
