/*
 * Holds a fixed base number and a lazily drawn random value below one billion.
 */
package pl.wp.android.openfm.utils.stream

import java.util.Random

class GenerateUserIdentifier {
    private val baseId = 800_000_000_000

    private val getUniqueUserId by lazy { Random().nextInt(1_000_000_000).toLong() }
}
