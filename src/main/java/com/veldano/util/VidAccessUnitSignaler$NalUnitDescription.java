/*
 * Holds the slice-header values that VidAccessUnitSignaler reads from an H.264 slice NAL unit and
 * later compares to decide where a new picture starts. Its toString joins several fields, each
 * placed after a label returned by NumberUtil$ParsableByteArray.decryptString.
 */
package com.veldano.util;

public final class VidAccessUnitSignaler$NalUnitDescription {
    /**
     * Only set by VidAccessUnitSignaler when nal_unit_type is 5; otherwise it keeps its default 0.
     */
    public int idr_pic_id;
    public int pic_parameter_set_id;
    public int frame_num;
    public int slice_type;
    public int first_mb_in_slice;
    public int nal_ref_idc;
    public int nal_unit_type;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(nal_unit_type);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(nal_ref_idc);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(slice_type);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(pic_parameter_set_id);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(first_mb_in_slice);
        sb.append(NumberUtil$ParsableByteArray.decryptString(""));
        return sb.toString();
    }
}
