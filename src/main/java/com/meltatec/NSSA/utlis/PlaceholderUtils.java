/*
 * Final class with no members, so it holds no state or behavior.
 */
package com.meltatec.NSSA.utlis;

public final class PlaceholderUtils {
}
