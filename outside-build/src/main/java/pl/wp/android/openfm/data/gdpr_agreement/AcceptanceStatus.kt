/*
 * Pairs a yes-or-no acceptance decision with the timestamp recorded for it.
 */
package pl.wp.android.openfm.data.gdpr_agreement

data class AcceptanceStatus(
    val acceptance: Boolean,
    val decisionTimestamp: Long
)
