/*
 * Passes every connection setting unchanged to the parent HTTP data source and routes only reads
 * through the buffering policy's sleepOnIOException with a fixed delay. The policy defaults to a
 * fresh BufferingPolicy unless one is given.
 */
package pl.wp.player.view.mediaplayer.impl.audioplayer

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Predicate
import java.util.concurrent.TimeUnit

/**
 * Extension of [DefaultHttpDataSource] with improved buffering:
 * after an I/O error during read it sleeps for a while before rethrowing the error.
 *
 * @see BufferingPolicy
 */
internal class HttpDataSourceWithImprovedBuffering(
    userAgent: String,
    contentTypePredicate: Predicate<String>?,
    listener: TransferListener?,
    connectTimeoutMillis: Int,
    readTimeoutMillis: Int,
    allowCrossProtocolRedirects: Boolean,
    defaultRequestProperties: HttpDataSource.RequestProperties?,
    private val bufferingPolicy: BufferingPolicy = BufferingPolicy()
) : DefaultHttpDataSource(
    userAgent,
    contentTypePredicate,
    listener,
    connectTimeoutMillis,
    readTimeoutMillis,
    allowCrossProtocolRedirects,
    defaultRequestProperties
) {

    /**
     * Open and close keep the parent's behaviour, and the byte count returned here comes unchanged
     * from the parent's read.
     */
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        return bufferingPolicy.sleepOnIOException(READ_ERROR_DELAY_MILLIS, TimeUnit.MILLISECONDS) {
            super.read(buffer, offset, readLength)
        }
    }

    companion object {
        /**
         * This is paired with TimeUnit.MILLISECONDS, so 8000 means an eight-second delay on each
         * failed read.
         */
        private const val READ_ERROR_DELAY_MILLIS = 8000L
    }
}
