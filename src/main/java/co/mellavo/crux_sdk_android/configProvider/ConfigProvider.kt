/*
 * Lazily created process-wide singleton whose config takes the GlobalSettings stored beforehand by
 * initialiseSDKConfig.
 */
package co.mellavo.crux_sdk_android.configProvider

import co.mellavo.crux_sdk_android.utils.UtilLogger

public class ConfigProvider {
    var config: SDKConfig
    companion object{
        private lateinit var shared: ConfigProvider

        public var Log : UtilLogger = UtilLogger()
        public var g: GlobalSettings? = null

        /**
         * Creating the instance under the companion object's lock ensures that only one instance
         * exists across threads.
         */
        public fun getInstance(): ConfigProvider{
            synchronized(this) {
               if(!::shared.isInitialized)
               {
                   shared = ConfigProvider()
               }
                return shared
            }
        }
        public fun initialiseSDKConfig(g: GlobalSettings) {
            ConfigProvider.g = g
            Log.info(message = "initialiseSDKConfig Done")
        }
    }


    /**
     * Runs once, on the first getInstance call, so settings passed to initialiseSDKConfig later
     * never reach this config and that call must come first.
     */
    init {
        config = SDKConfig(null)
        val g: GlobalSettings? = ConfigProvider.g
            if(g == null){
                Log.error(message = "You must call initialiseSDKConfig before accessing ConfigProvider.shared")
            }else{
                config.g = g
            }
    }

}
