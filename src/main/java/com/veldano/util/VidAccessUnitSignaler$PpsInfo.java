/*
 * Holds the first values read by VidAccessUnitSignaler.parsePPS8, the ue(v)-coded pps_id and the
 * next two flag bits; toString prints all three after labels from decryptString.
 */
package com.veldano.util;

public final class VidAccessUnitSignaler$PpsInfo {
    public boolean cabac;
    public boolean pic_order_present;
    public int pps_id;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.pps_id);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.cabac);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.pic_order_present);
        sb.append(NumberUtil$ParsableByteArray.decryptString(""));
        return sb.toString();
    }
}
