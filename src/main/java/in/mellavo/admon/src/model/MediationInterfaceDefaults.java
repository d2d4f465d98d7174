/*
 * Two static init helpers, one per MediationInterface init form; both have empty bodies.
 */
package in.mellavo.admon.src.model;

public final class MediationInterfaceDefaults {

    public static void init(final MediationInterface mediationInterface) {
    }

    public static void init(final MediationInterface mediationInterface, final boolean isNewerAdView) {
    }

}
