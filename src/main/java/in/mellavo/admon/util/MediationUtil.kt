/*
 * Stateless helpers shared across the mediation code: time arithmetic in epoch seconds, lookups
 * between ad-unit names, ad types and mediation sources, JSON conversion, and small validity
 * checks. Most time, platform and build values are read on each access from the utilPlatform and
 * admonConfig of AdmonMediation.instance, so that instance must be set up before any of these
 * properties are read. The ad-unit helpers work as a chain: the first two letters of a name give a
 * mediation code, the code gives a numeric source, and the source gives a display name or track
 * key. The JSON extensions come in matching pairs, so toJsonObject output can be read back by
 * toMapPair, and toJsonArrayPair output can be read back by toListPair.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants.AD_GAME_PLACEMENT_APP_OPEN
import `in`.mellavo.admon.constants.MediationConstants.AD_GAME_PLACEMENT_AUDIO
import `in`.mellavo.admon.constants.MediationConstants.AD_GAME_PLACEMENT_BANNER
import `in`.mellavo.admon.constants.MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL
import `in`.mellavo.admon.constants.MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE
import `in`.mellavo.admon.constants.MediationConstants.AD_GAME_PLACEMENT_REWARDED
import `in`.mellavo.admon.constants.MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION
import `in`.mellavo.admon.constants.MediationConstants.AD_SECOND_IN_DAY
import `in`.mellavo.admon.constants.MediationConstants.AD_TYPE_APP_OPEN
import `in`.mellavo.admon.constants.MediationConstants.AD_TYPE_BANNER
import `in`.mellavo.admon.constants.MediationConstants.AD_TYPE_INTERSTITIAL
import `in`.mellavo.admon.constants.MediationConstants.AD_TYPE_REWARDED
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Holds no state, so every member can be called from any thread without setup beyond
 * AdmonMediation.instance.
 */
object MediationUtil {

    /** Milliseconds from startTimeMs (a currentTimestampMs value) until now. */
    fun getTimeDifference(startTimeMs: Long): Long = currentTimestampMs - startTimeMs

    val currentTimestampMs: Long
        get() {
            // Converts the current instant into the system default zone and back again, then
            // returns epoch milliseconds. Unlike currentTimestamp, it uses the kotlinx clock
            // rather than the platform clock.
            return Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).toInstant(
                TimeZone.currentSystemDefault()
            ).toEpochMilliseconds()
        }

    val currentTimestamp: Long
        get() {
            // Epoch seconds from the platform's millisecond clock; the integer division drops the
            // sub-second part.
            return AdmonMediation.instance.utilPlatform.getLocalTimestampNativeMs() / 1000
        }
    val timezoneOffset: Int
        get() {
            return AdmonMediation.instance.utilPlatform.getLocalTimeOffset().toInt()
        }
    val midnightUtcTimestamp: Long
        get() {
            // The start of the UTC day, on the same grid as the day rows keyed by
            // getMidnightTimestamp, so a currentTimestamp of 100000 gives 86400 in every time zone.
            return getMidnightTimestamp(currentTimestamp)
        }

    val midnightTimestamp: Long
        get() {
            val now: Long = currentTimestamp
            // Integer division floors to the start of the UTC day, so 90000 gives 86400. This is
            // only correct for non-negative timestamps.
            return (now / AD_SECOND_IN_DAY) * AD_SECOND_IN_DAY
        }


    fun getMidnightTimestamp(now: Long): Long {
        return (now / AD_SECOND_IN_DAY) * AD_SECOND_IN_DAY
    }

    fun getDMinusNthDayMidnightTimestamp(d: Long): Long {
        // Counts back whole days from today's UTC midnight, so d = 2 gives midnightTimestamp minus
        // 172800.
        return midnightTimestamp - d * AD_SECOND_IN_DAY
    }

    fun getSubtractedNthDayTimestamp(midnight: Long, d: Int): Long {
        // The multiplication d * AD_SECOND_IN_DAY is done in Int before the subtraction is widened
        // to Long.
        return midnight - d * AD_SECOND_IN_DAY
    }


    fun getAdTypeForAdUnitName(adUnitName: String): Int {
        // The checks run in order and are case-sensitive, so a name that contains both "IT" and
        // "RV" returns 1. A name with none of the four markers returns -1.
        var adType = -1

        if (adUnitName.contains("IT")) {
            adType = AD_TYPE_INTERSTITIAL
        } else if (adUnitName.contains("RV")) {
            adType = AD_TYPE_REWARDED
        } else if (adUnitName.contains("BN")) {
            adType = AD_TYPE_BANNER
        } else if (adUnitName.contains("AO")) {
            adType = AD_TYPE_APP_OPEN
        }

        return adType
    }


    private fun getMediationSourceForMediationCode(mediationCode: String): Int {
        // Uppercasing lets a lowercase prefix such as "mx" match. Any code not in the table,
        // including an empty one, stays at -1.
        val mediationCodeUpperCase = mediationCode.uppercase()
        var mediationSource = -1

        // values match the sources named in getMediationSourceName
        when (mediationCodeUpperCase) {
            "MX" -> mediationSource = 1
            "LP" -> mediationSource = 4
            "PB" -> mediationSource = 3
            "AM" -> mediationSource = 5
        }

        return mediationSource
    }


    fun formatStringDouble(value: Double, format: String): String {
         // Formatting is left to the platform layer, so the meaning of format is defined there.
         return AdmonMediation.instance.utilPlatform.formatStringDouble(value, format)
    }




    fun convertToMilliSeconds(timestamp: Long): Long {
        // Values above 10^10 are taken as milliseconds and returned as they are. Smaller values
        // are treated as seconds, so 1700000000 becomes 1700000000000, and exactly 10000000000 is
        // also multiplied.
        return if (timestamp > 10000000000L) {
            // If timestamp is already bigger than 10^10, then it is already in milliseconds
            timestamp
        } else {
            timestamp * 1000
        }
    }

    fun getMediationSourceName(mSource: Int): String {
        var mediationSourceString = ""
        // Unknown sources give an empty string. Sources 2 and 6 have names here even though no
        // mediation code maps to them in this object.
        when (mSource) {
            1 -> mediationSourceString = "MAX"
            3 -> mediationSourceString = "POSTBID"
            6 -> mediationSourceString = "PREBID"
            4 -> mediationSourceString = "IS"
            2 -> mediationSourceString = "ODEEO"
            5 -> mediationSourceString = "ADMOB"
        }

        return mediationSourceString
    }

    fun getNetworkNameForKey(networkKey: String): String{
        // Only the three known short keys are expanded; any other key is passed through unchanged.
        return when (networkKey) {
            "ap" -> "applovin"
            "im" -> "inmobi"
            "bd" -> "bidmachine"
            else -> networkKey
        }
    }

    fun getIdentifierForAdType(adType: Int): String {
        var adUnitName = ""
        // This is the reverse of getAdTypeForAdUnitName and uses the same numbering; unknown types
        // give an empty string.
        when (adType) {
            AD_TYPE_INTERSTITIAL -> adUnitName = "IT"
            AD_TYPE_REWARDED -> adUnitName = "RV"
            AD_TYPE_APP_OPEN -> adUnitName = "AO"
            AD_TYPE_BANNER -> adUnitName = "BN"
        }
        return adUnitName
    }

    fun getTrackAdType(adType: Int): String {
        var adUnitName = ""
        // Type 3 is tracked as "w2e" rather than by its ad-unit marker.
        when (adType) {
            AD_TYPE_INTERSTITIAL -> adUnitName = "interstitial"
            AD_TYPE_REWARDED -> adUnitName = "w2e"
            AD_TYPE_APP_OPEN -> adUnitName = "app_open"
            AD_TYPE_BANNER -> adUnitName = "banner"
        }
        return adUnitName
    }


    fun getMediationCodeForAdUnitName(adUnitName: String): String {
        // Names shorter than two characters give an empty code, which
        // getMediationSourceForMediationCode then maps to -1.
        if (adUnitName.isEmpty() || adUnitName.length < 2) {
            return ""
        }

        return adUnitName.substring(0, 2)
    }


    fun getNameForGamePlacement(placement: Int): String {
        var placementString = ""

        // The numbering matches getTrackAdType for 1 to 4 except that 2 and 3 are swapped;
        // placements 5 to 7 have no ad type.
        when (placement) {
            AD_GAME_PLACEMENT_INTERSTITIAL -> placementString = "interstitial"
            AD_GAME_PLACEMENT_BANNER -> placementString = "banner"
            AD_GAME_PLACEMENT_REWARDED -> placementString = "w2e"
            AD_GAME_PLACEMENT_APP_OPEN -> placementString = "app_open"
            AD_GAME_PLACEMENT_MID_PUZZLE -> placementString = "mid_interstitial"
            AD_GAME_PLACEMENT_AUDIO -> placementString = "audio"
            AD_GAME_PLACEMENT_SCREEN_TRANSITION -> placementString = "screen_transition"
            else -> placementString = ""
        }
        return placementString
    }


    fun getILRDTrackK(msource: Int): String {
        var trackK = ""
        // Only MAX, POSTBID and ADMOB sources have a key; every other source gives an empty
        // string.
        when (msource) {
            1 -> trackK = "max_ilrd"
            3 -> trackK = "postbid_ilrd"
            5 -> trackK = "admob_ilrd"
        }

        return trackK
    }

    fun getMediationSourceForAdUnitName(adUnitName: String): Int {
        return try {
            // For example, "mx_RV_main" gives the code "mx", which uppercases to "MX" and returns
            // source 1. Any exception is logged and turned into -1, the same value returned for an
            // unknown code.
            getMediationSourceForMediationCode(getMediationCodeForAdUnitName(adUnitName))
        } catch (e: Exception) {
            Logger.e("MultiMediation:" , "exception in mediation util", e)
            -1
        }
    }


    fun isValidString(text: String?): Boolean {
        // The literal text "null" is rejected as well as null and empty strings.
        return text != null && text.isNotEmpty() && text != "null"
    }


    fun isValidJSONObject(jsonObject: JsonObject?): Boolean {
        return (jsonObject != null && jsonObject.isNotEmpty())
    }

    fun isValidJSONArray(jsonArray: JsonArray?): Boolean {
        return (jsonArray != null && jsonArray.isNotEmpty())
    }

    fun <B> isValidList(list: List<B>?): Boolean {
        return !(list == null || list.isEmpty())
    }

    fun <A, B> isValidMap(map: Map<A, B>?): Boolean {
        return !(map == null || map.isEmpty())
    }


    fun isAndroid(): Boolean {
        return AdmonMediation.instance.utilPlatform.isAndroid();
    }

    val isIOS: Boolean
        get() {
            return AdmonMediation.instance.utilPlatform.isIOS()
        };

    val trackingClient: Int
        get() {
            // Returns the tracking client type based on the platform: 2 = amazon, 1 = iOS, 0 = android

            if (AdmonMediation.instance.admonConfig.amazonBuild()) {
                return 2
            } else if (isIOS) {
                return 1
            } else {
                return 0
            }
        }


    val buildNumber: Int
        get() = AdmonMediation.instance.utilPlatform.getBuildNumber()


    val currentHour: Int
        get() {
            // Reads the hour from the kotlinx clock in the system default zone, not from the
            // platform offset used by the timestamp properties.
            val now = Clock.System.now()
            val localTime = now.toLocalDateTime(TimeZone.currentSystemDefault())
            return localTime.hour
        }

    val envString: String
        get() =
            if (AdmonMediation.instance.admonConfig.testMode()) "staging" else "prod"


    fun sanitizeData(data: String): String {
        // Trimming removes leading and trailing characters up to and including the space. The
        // regex then strips everything except ASCII letters, so " ab-1c " becomes "abc".
        val trimmed = data.trim { it <= ' ' }
        val regex = Regex("[^a-zA-Z]")
        return trimmed.replace(regex, "")
    }

    suspend fun waitForMinMemoryAvailable(timeToInitialize: Int) {
        var currentAvailableMemoryMb: Long
        while (true) {
            // The value is read again on every pass, so the loop ends as soon as the reading
            // reaches 500.
            currentAvailableMemoryMb = DeviceUtil.INSTANCE.getAvailableMemory()

            Logger.d(
                "Util:",
                "interstitialModel: current available memory is $currentAvailableMemoryMb"
            )

            if (currentAvailableMemoryMb >= 500L) {
                // has sufficient memory - break this loop and proceed
                break
            } else {
                // keep waiting for available memory
                delay(timeToInitialize * 1000L)
            }

        }
    }

    fun isValidConfig(config: JsonObject?): Boolean {
        // Only the presence of both keys is checked; their values are not inspected.
        return (config != null && config.containsKey("version") && config.containsKey(
            "publicationDate"
        ))
    }

    fun toNonScientificString(valueDouble: Double): String {
        val valueStr = valueDouble.toString()

        // Plain decimal text from Double.toString has no exponent and is returned unchanged.
        if (!valueStr.lowercase().contains("e")) {
            return valueStr
        }

        // Splits the text around the exponent marker, for example "1.234e-5" into the mantissa
        // "1.234" and the exponent "-5".
        val parts = valueStr.lowercase().split("e")

        val mantissa = parts[0]
        val eVal = parts[1].toInt()

        val decimalIndex = mantissa.split(".")
        val decPart = if (mantissa.contains(".")) decimalIndex[0] else mantissa
        val floatPart = if (mantissa.contains(".")) decimalIndex[1] else ""

        // Joins all the mantissa digits; the exponent then decides where the point goes relative
        // to the integer part.
        var convertedStr = decPart + floatPart

        val destIdx = decPart.length + eVal

        if (eVal >= 0) {
            if (destIdx >= convertedStr.length) {
                val needZeros = destIdx - convertedStr.length
                // For 1.0E10, the digits are "10" and destIdx is 11, so nine zeros are appended to
                // give "10000000000".
                convertedStr = convertedStr + "0".repeat(needZeros)
            } else {
                if (destIdx == convertedStr.length) {
                    return convertedStr
                }
                val left = convertedStr.substring(0, destIdx)
                val right = convertedStr.substring(startIndex = destIdx)
                // For 1.23456789E7, the digits are "123456789" and destIdx is 8, which gives
                // "12345678.9".
                convertedStr = "$left.$right"
            }
        } else {
            val zeros = -eVal
            if (decPart.length > zeros) {
                val left = decPart.substring(0, decPart.length - zeros)
                val right = decPart.substring(startIndex = decPart.length - zeros)
                convertedStr = "$left.$right$floatPart"
            } else {
                val needZeros = (-eVal) - decPart.length
                // For 1.234E-5, decPart "1" is shorter than the 5 places needed, so 4 zeros are
                // inserted after "0." to give "0.00001234".
                convertedStr = "0." + "0".repeat(needZeros) + convertedStr
            }
        }

        return convertedStr
    }

    /**
     * Recursive conversion used by the pair serializers. Map keys are turned into strings with
     * toString, and any type not listed throws instead of being turned into text.
     */
    private fun toJsonElement(value: Any?): JsonElement = when (value) {
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is JsonObject -> value
        is JsonArray -> value
        is List<*> -> JsonArray(value.map { toJsonElement(it) })
        is Map<*, *> -> JsonObject(value.mapKeys { it.key.toString() }
            .mapValues { toJsonElement(it.value) })

        null -> JsonNull
        else -> throw IllegalArgumentException("Unsupported type: ${value::class.simpleName}")
    }

    @Throws(IllegalArgumentException::class)
    inline fun <reified T> JsonArray.toList(): List<T> {
        // Each element goes through its primitive accessor for T. A failed conversion, such as
        // intOrNull on "1.5" or a JSON null, gives null and throws. The JsonObject and JsonArray
        // branches return the element itself.
        return map { element ->
            when (T::class) {
                Double::class -> element.jsonPrimitive.doubleOrNull as T?
                Int::class -> element.jsonPrimitive.intOrNull as T?
                Long::class -> element.jsonPrimitive.longOrNull as T?
                Float::class -> element.jsonPrimitive.floatOrNull as T?
                Boolean::class -> element.jsonPrimitive.booleanOrNull as T?
                String::class -> element.jsonPrimitive.contentOrNull as T?
                JsonObject::class -> element as T
                JsonArray::class -> element as T
                else -> throw IllegalArgumentException("Unsupported type: ${T::class.simpleName}")
            } ?: throw IllegalArgumentException("Null value found for type: ${T::class.simpleName}")
        }.toMutableList()
    }


    @Throws(IllegalArgumentException::class)
    inline fun <A, reified B> JsonObject.toMap(keyMap: (String) -> A): Map<A, B> {
        // Values are converted first and keys are mapped afterwards. If keyMap sends two keys to
        // the same value, the later entry replaces the earlier one.
        return mapValues { (_, value) ->
            when (B::class) {
                Double::class -> value.jsonPrimitive.doubleOrNull as B?
                Int::class -> value.jsonPrimitive.intOrNull as B?
                Long::class -> value.jsonPrimitive.longOrNull as B?
                Float::class -> value.jsonPrimitive.floatOrNull as B?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as B?
                String::class -> value.jsonPrimitive.contentOrNull as B?
                JsonObject::class -> value as B
                JsonArray::class -> value as B
                else -> throw IllegalArgumentException("Unsupported type: ${B::class.simpleName}")
            } ?: throw IllegalArgumentException("Null value found for type: ${B::class.simpleName}")
        }.mapKeys { (key, _) -> keyMap(key) }.toMutableMap()
    }

    @Throws(IllegalArgumentException::class)
    inline fun <A, B, reified C> JsonObject.toNestedMap(outerKeyMap: (String) -> A, innerKeyMap: (String) -> B): Map<A, Map<B, List<C>>> {
        // Expects an object of objects of arrays. For example, {"a":{"b":[1,2]}} with C = Int
        // gives a map where key a leads to key b and the list [1, 2]. Any level of the wrong shape
        // throws with the key that failed.
        return mapValues { (key, nestedObjValue) ->
            val nestedObj = nestedObjValue as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
            nestedObj.mapValues { (innerKey, jsonArrayValue) ->
                val jsonArray = jsonArrayValue as? JsonArray
                    ?: throw IllegalArgumentException("Expected JsonArray for key: $innerKey")
                jsonArray.map { element ->
                    when (C::class) {
                        Double::class -> element.jsonPrimitive.doubleOrNull as C?
                        Int::class -> element.jsonPrimitive.intOrNull as C?
                        Long::class -> element.jsonPrimitive.longOrNull as C?
                        Float::class -> element.jsonPrimitive.floatOrNull as C?
                        Boolean::class -> element.jsonPrimitive.booleanOrNull as C?
                        String::class -> element.jsonPrimitive.contentOrNull as C?
                        JsonObject::class -> element as C
                        JsonArray::class -> element as C
                        else -> throw IllegalArgumentException("Unsupported type: ${C::class.simpleName}")
                    } ?: throw IllegalArgumentException("Null value found for type: ${C::class.simpleName}")
                }.toMutableList()
            }.mapKeys { (innerKey, _) -> innerKeyMap(innerKey) }.toMutableMap()
        }.mapKeys { (key, _) -> outerKeyMap(key) }.toMutableMap()
    }


    @Throws(IllegalArgumentException::class)
    inline fun <A, reified B> JsonObject.toMapList(keyMap: (String) -> A): Map<A, List<B>> {
        // Each value must be an array. Its elements are converted the same way as in toList, and
        // keys are mapped after the values are built.
        return mapValues { (key, jsonArrayValue) ->
            val jsonArray = jsonArrayValue as? JsonArray
                ?: throw IllegalArgumentException("Expected JsonArray for key: $key")
            jsonArray.map { element ->
                when (B::class) {
                    Double::class -> element.jsonPrimitive.doubleOrNull as B?
                    Int::class -> element.jsonPrimitive.intOrNull as B?
                    Long::class -> element.jsonPrimitive.longOrNull as B?
                    Float::class -> element.jsonPrimitive.floatOrNull as B?
                    Boolean::class -> element.jsonPrimitive.booleanOrNull as B?
                    String::class -> element.jsonPrimitive.contentOrNull as B?
                    JsonObject::class -> element as B
                    JsonArray::class -> element as B
                    else -> throw IllegalArgumentException("Unsupported type: ${B::class.simpleName}")
                } ?: throw IllegalArgumentException("Null value found for type: ${B::class.simpleName}")
            }.toMutableList()
        }.mapKeys { (key, _) -> keyMap(key) }.toMutableMap()
    }

    @Throws(IllegalArgumentException::class)
    fun <A, B, C> JsonObject.toMapPair(
        keyMap: (String) -> A,
        firstMap: (JsonElement) -> B,
        secondMap: (JsonElement) -> C
    ): Map<A, Pair<B, C>> {
        // Reads the {"first":…,"second":…} objects that toJsonObject writes. A missing field
        // throws, but a field holding JSON null is passed on to the mapper.
        return mapValues { (key, value) ->
            val nestedObj = value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
           (nestedObj["first"]?.let(firstMap) ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
           ) to (nestedObj["second"]?.let(secondMap) ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")
           )
        }.mapKeys { (key, _) -> keyMap(key) }.toMutableMap()
    }

    @Throws(IllegalArgumentException::class)
    fun <A, B> JsonArray.toListPair(firstMap: (JsonElement) -> A, secondMap: (JsonElement) -> B): MutableList<Pair<A, B>> {
        // Reads the two-element arrays written by toJsonArrayPair. An element that is not an
        // array, or whose size is not 2, throws.
        return map { value ->
            val pairArray = value as? JsonArray
                ?: throw IllegalArgumentException("Expected JsonArray for pair element")
            if (pairArray.size == 2) {
                Pair(
                    firstMap(pairArray[0]) ,
                    secondMap(pairArray[1])
                )
            } else {
                throw IllegalArgumentException("Expected pair array to have exactly 2 elements")
            }
        }.toMutableList()
    }

    fun <T> List<T>.toJsonArray(): JsonArray {
        // Unlike toJsonElement, this does not throw on unknown types; they become string
        // primitives through toString.
        return JsonArray(map { value ->
            when (value) {
                is Number -> JsonPrimitive(value)
                is String -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                is JsonElement -> value
                null -> JsonNull
                else -> JsonPrimitive(value.toString())
            }
        })
    }

    fun <A, B> List<Pair<A, B>>.toJsonArrayPair(): JsonArray {
        // Each pair becomes a two-element array. Unsupported first or second values throw, through
        // toJsonElement.
        return JsonArray(map { (first, second) ->
            JsonArray(listOf(toJsonElement(first), toJsonElement(second)))
        })
    }

    fun <A, B, C> Map<A, Pair<B, C>>.toJsonObject(): JsonObject {
        // Keys are written with toString, so toMapPair needs a keyMap that reverses that string
        // form.
        return JsonObject(mapKeys { it.key.toString() }.mapValues { (_, value) ->
            val (first, second) = value
            JsonObject(mapOf(
                "first" to toJsonElement(first),
                "second" to toJsonElement(second)
            ))
        })
    }

    fun trimError(error: String): String {
        // Keeps only the first 50 characters, which bounds the length of error text passed on by
        // callers.
        if (error.isNotEmpty() && error.length > 50) {
            return error.substring(0, 50)
        }
        return error
    }



}
