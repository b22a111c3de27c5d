/*
 * Carries the two-byte header of a type-31 NAL unit parsed by VidAccessUnitSignaler.parseNiMTap31
 * and, for subtype 2, the entries split out of its payload.
 */
package com.veldano.util;

import java.util.ArrayList;
import java.util.List;

public final class VidAccessUnitSignaler$NiMTap {
    public int nri;
    public int naluType;
    public int subType;
    /**
     * When true, each subtype-2 entry carries an extra one-byte index, so its fixed header grows
     * from 4 to 5 bytes.
     */
    public boolean j;
    public List<VidAccessUnitSignaler$NiMTapSliceInfo> nalus = new ArrayList<>();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.naluType);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.subType);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.j);
        sb.append(NumberUtil$ParsableByteArray.decryptString(""));
        return sb.toString();
    }
}
