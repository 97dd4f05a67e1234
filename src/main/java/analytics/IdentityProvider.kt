package analytics

/** Who is listening: the signed-in web user id and the device's advertising id. */
interface IdentityProvider {
    fun getUserId(): String?

    suspend fun getAdvertisingId(): String?
}
