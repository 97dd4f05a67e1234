/*
 * Class with no fields or members, so an instance carries no data.
 */
package pl.wp.android.openfm.ui.settings

class ChangeGdprAgreementRequest
