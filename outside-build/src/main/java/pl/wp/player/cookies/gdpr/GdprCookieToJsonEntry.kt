package pl.wp.player.cookies.gdpr

/** Converts GdprAdmin to valid JSON entry. */
internal val GdprCookieToJsonEntry: (admin: GdprAdmin) -> CharSequence = { gdprAdmin ->
    require(!gdprAdmin.id.isBlank()) { "id is blank!" }
    require(gdprAdmin.consentSource?.isBlank() != true) { "consentSource is blank!" }

    """"${gdprAdmin.id}":{
           ${gdprAdmin.versionNumber?.let {"\"vr\":$it,"} ?: ""}
           "ck":${gdprAdmin.cookieConsent.value},
           "mr":${gdprAdmin.marketingConsent.value},
           "ts":${gdprAdmin.decisionTimestamp},
           ${gdprAdmin.consentSource?.let { "\"rg\":\"$it\"," } ?: ""}
           "mt":${gdprAdmin.consentMethod.value}}
    """.trimIndent().replace("\\s*\n\\s*".toRegex(), "")
}
