/*
 * Subclasses the platform LongSparseArray without adding anything, so it behaves exactly as that
 * class.
 */
package com.nearme.game.sdk.common.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
