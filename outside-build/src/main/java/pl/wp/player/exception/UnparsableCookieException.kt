package pl.wp.player.exception

/** Exception thrown by trying to save a cookie with incorrect structure. */
internal data class UnparsableCookieException(private val cookie: String?): Exception() {

    /**
     * A null cookie appears as "null" in the message.
     */
    override val message: String = "Error while trying to save cookie: $cookie"
}
