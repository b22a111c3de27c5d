/*
 * Holds the header of a type-14 NAL unit as unpacked by VidAccessUnitSignaler.parseSVCPrefix14:
 * the one-byte NAL header fields plus layer identifiers and single-bit flags read in fixed order.
 * isBaseLayer classifies the unit from prid and qid, and toString prints isIdr, prid, did, qid,
 * tid and the u, d and o flags along with that result.
 */
package com.veldano.util;

public final class VidAccessUnitSignaler$SVCPrefix {
    public boolean d;
    public int did;
    public boolean isIdr;
    public boolean n;
    public int nri;
    public int naluType;
    public boolean o;
    public int prid;
    public int qid;
    public int rr;
    public int tid;
    public boolean u;

    /**
     * True only when both prid and qid are 0; for example, prid 0 with qid 1 gives false whatever
     * did or tid hold.
     */
    public boolean isBaseLayer() {
        return this.prid == 0 && this.qid == 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.isIdr);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.prid);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.did);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.qid);
        sb
                .append(NumberUtil$ParsableByteArray.decryptString(""))
                .append(this.tid);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(
                this.u);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(
                this.d);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.o);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(
                isBaseLayer());
        sb.append(NumberUtil$ParsableByteArray.decryptString(""));
        return sb.toString();
    }
}
