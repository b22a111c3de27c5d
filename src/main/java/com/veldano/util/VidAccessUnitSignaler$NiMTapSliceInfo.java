/*
 * One entry cut from a subtype-2 type-31 payload; sliceIndex stays -1 when no index byte was
 * present.
 */
package com.veldano.util;

public final class VidAccessUnitSignaler$NiMTapSliceInfo {
    byte[] data;
    int length;
    int sliceId = 0;
    int sliceIndex = -1;
}
