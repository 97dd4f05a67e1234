package app.modifier

/**
 * Float-backed value class with a few predefined constant values.
 */
@JvmInline
value class DpConstants(val value: Float) {
    companion object {
        /**
         * Under IEEE rules NaN is unequal to every Float, so test value with isNaN.
         */
        private val UnsetDp = DpConstants(Float.NaN)
        private val NegativeThreeDp = DpConstants(-3f)
        val NegativeFourDp = DpConstants(-4f)
    }
}
