// Stand-in for the Singular SDK's ad revenue record (see Singular.kt in this folder).
package com.singular.sdk

class SingularAdData(
    val adPlatform: String,
    val currency: String,
    val revenue: Double,
)
