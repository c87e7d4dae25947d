/*
 * Represents a width:height ratio kept in lowest terms, with equal ratios shared through a
 * two-level sparse cache keyed first by numerator and then by denominator. of() reduces by the
 * greatest common divisor before it looks in the cache, and matches() reduces a Size the same way
 * before it compares the fields. compareTo orders ratios by their float value. Unparcelling also
 * goes through of(), so ratios read from a Parcel come from the same cache.
 */
package com.meltatec.NSSA.FaceCertification.base;

import android.os.Parcel;
import android.os.Parcelable;

import android.util.Size;

import androidx.collection.SparseArrayCompat;

public class AspectRatio implements Comparable<AspectRatio>, Parcelable {

    /**
     * The outer key is the reduced numerator and the inner key is the reduced denominator; only
     * of() adds entries.
     */
    public static final SparseArrayCompat<SparseArrayCompat<AspectRatio>> cache = new SparseArrayCompat<>(16);

    public final int numerator;

    public final int denominator;

    public AspectRatio(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * Euclid's algorithm, for example gcd(1920, 1080) steps through (1080, 840), (840, 240), (240,
     * 120) and (120, 0), giving 120; gcd(a, 0) returns a, and gcd(0, 0) returns 0.
     */
    public static int gcd(int a, int b) {
        while (b != 0) {
            int temp = a;
            a = b;
            b = temp % b;
        }
        return a;
    }

    public static AspectRatio of(int numerator, int denominator) {
        // Reducing first makes 1920:1080 and 16:9 both land on the key pair (16, 9), so both calls
        // return one instance.
        int gcd = gcd(numerator, denominator);
        numerator /= gcd;
        denominator /= gcd;

        AspectRatio ratio;
        SparseArrayCompat<AspectRatio> arrayMap = cache.get(numerator);
        if (arrayMap == null) {
            ratio = new AspectRatio(numerator, denominator);
            arrayMap = new SparseArrayCompat<>();
            arrayMap.put(denominator, ratio);
            cache.put(numerator, arrayMap);
        } else {
            ratio = arrayMap.get(denominator);
            if (ratio == null) {
                ratio = new AspectRatio(numerator, denominator);
                arrayMap.put(denominator, ratio);
            }
        }
        return ratio;
    }

    @Override
    public int compareTo(AspectRatio o) {
        // Equal fields give 0; otherwise the sign of the float difference decides between 1 and
        // -1.
        if (equals(o)) {
            return 0;
        } else if ((this.toFloat() - o.toFloat()) > 0) {
            return 1;
        }
        return -1;
    }

    /**
     * The size is reduced exactly as of() reduces its arguments, for example 1920x1080 becomes
     * 16:9 before the fields are compared.
     */
    public boolean matches(Size size) {
        int gcd = gcd(size.getWidth(), size.getHeight());
        int numerator = size.getWidth() / gcd;
        int denominator = size.getHeight() / gcd;
        return this.numerator == numerator && this.denominator == denominator;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (obj instanceof AspectRatio) {
            AspectRatio ratio = (AspectRatio) obj;
            return numerator == ratio.numerator && denominator == ratio.denominator;
        } else {
            return false;
        }
    }

    /**
     * For example 16:9 gives about 1.778.
     */
    public float toFloat() {
        return (float) numerator / denominator;
    }

    /**
     * For 16:9 the numerator rotated by 16 bits is 1048576, and XOR with 9 gives 1048585.
     */
    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return denominator ^ ((numerator << (Integer.SIZE / 2)) | (numerator >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString() {
        return numerator + ":" + denominator;
    }

    // Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(numerator);
        out.writeInt(denominator);
    }

    public static final Parcelable.Creator<AspectRatio> CREATOR
            = new Parcelable.Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel in) {
            // The values are read in the order writeToParcel wrote them, numerator then
            // denominator.
            return AspectRatio.of(in.readInt(), in.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
}
