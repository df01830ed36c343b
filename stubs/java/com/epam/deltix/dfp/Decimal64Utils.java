/*
 * Stand-in for the maker's decimal library: Decimal64 values held in a long, in the IEEE 754-2008
 * decimal64 binary integer (BID) encoding, with the members that the project calls.
 */
package com.epam.deltix.dfp;

import java.math.BigDecimal;

public final class Decimal64Utils {

    private static final int EXPONENT_BIAS = 398;
    private static final long SIGN_MASK = 0x8000000000000000L;
    private static final long SMALL_COEFFICIENT_MASK = (1L << 53) - 1;
    private static final long LARGE_FORM_MASK = 0x6000000000000000L;
    private static final long SPECIAL_MASK = 0x7800000000000000L;

    private Decimal64Utils() {
    }

    /**
     * A value whose magnitude needs more than 53 bits is rounded to 16 digits.
     */
    public static long fromLong(long value) {
        return fromBigDecimal(BigDecimal.valueOf(value));
    }

    public static String toString(long value) {
        return toBigDecimal(value).toPlainString();
    }

    static long fromBigDecimal(BigDecimal value) {
        BigDecimal rounded = value.round(new java.math.MathContext(16));
        long coefficient = rounded.unscaledValue().abs().longValueExact();
        int exponent = -rounded.scale();
        // Unlike IEEE 754 BID as used by the DFP library, this stub drops a digit here rather than
        // use the large form: 9999999999999999 becomes 999999999999999 × 10¹.
        while (coefficient > SMALL_COEFFICIENT_MASK) {
            coefficient /= 10;
            exponent++;
        }
        long sign = rounded.signum() < 0 ? SIGN_MASK : 0;
        return sign | ((long) (exponent + EXPONENT_BIAS) << 53) | coefficient;
    }

    static BigDecimal toBigDecimal(long value) {
        if ((value & SPECIAL_MASK) == SPECIAL_MASK) {
            throw new ArithmeticException("Not a finite Decimal64: " + Long.toHexString(value));
        }
        long coefficient;
        int biasedExponent;
        if ((value & LARGE_FORM_MASK) == LARGE_FORM_MASK) {
            coefficient = (value & ((1L << 51) - 1)) | (1L << 53);
            biasedExponent = (int) ((value >>> 51) & 0x3FF);
        } else {
            coefficient = value & SMALL_COEFFICIENT_MASK;
            biasedExponent = (int) ((value >>> 53) & 0x3FF);
        }
        BigDecimal result = BigDecimal.valueOf(coefficient, EXPONENT_BIAS - biasedExponent);
        return (value & SIGN_MASK) != 0 ? result.negate() : result;
    }
}
