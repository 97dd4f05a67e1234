/*
 * Holds one admin's GDPR consent record; each nested enum carries the numeric or string code that
 * is written out in place of the constant name.
 */
package pl.wp.player.cookies.gdpr

public data class GdprAdmin(
    val id: String,
    val versionNumber: Int? = null,
    val cookieConsent: Consent,
    val marketingConsent: Consent,
    val decisionTimestamp: Long,
    val consentSource: String? = null,
    val consentMethod: ConsentMethod
) {
    enum class Id(val value: String) {
        WP_HOLDING("GWP"),
        WP_MEDIA("WPM"),
        PARTNERS("TP");
    }

    /**
     * The JSON entry writes these numbers as the "ck" and "mr" fields, so changing ACCEPT 2, DENY
     * 1 or NO_DECISION 0 changes the stored output.
     */
    enum class Consent(val value: Int) {
        ACCEPT(2),
        DENY(1),
        NO_DECISION(0);
    }

    enum class ConsentMethod(val value: Int) {
        TERMS_AND_SERVICES(0),
        CONSENT_FORM(1),
        CONFIRMATION_ACTIONS(2);
    }
}
