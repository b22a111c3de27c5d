/*
 * Receives the sequence parameter set values decoded by VidAccessUnitSignaler.parseSPS7, including
 * derived sizes. frame_bits sets how many bits inspectFrame reads for frame_num, and width and
 * height come from the macroblock counts, the chroma factors and the crop offsets.
 */
package com.veldano.util;

public final class VidAccessUnitSignaler$SpsInfo {
    /**
     * SubWidthC and SubHeightC scale the crop offsets. They are 0 for monochrome, for separate
     * colour planes or for a chroma_fmt above 3, so in those cases cropping leaves the macroblock
     * size unchanged.
     */
    public int SubHeightC;
    public int SubWidthC;
    public int bit_depth_chroma_minus8;
    public int bit_depth_luma_minus8;
    public int chroma_fmt;
    public int compatibility;
    public boolean direct_8x8_inference;
    public boolean frame_cropping;
    public int frame_cropping_rect_bottom_offset;
    public int frame_cropping_rect_left_offset;
    public int frame_cropping_rect_right_offset;
    public int frame_cropping_rect_top_offset;
    /**
     * Equals log2_frame_minus4 + 4; for example, 0 gives a 4-bit frame_num.
     */
    public int frame_bits;
    public boolean frame_mbs_only_flag;
    public boolean gaps_allowed;
    public int height;
    public int height_in_mb;
    /**
     * Counted in map units; height_in_mb doubles this count when frame_mbs_only_flag is false.
     */
    public int height_in_mu;
    public int level;
    public int log2_frame_minus4;
    public boolean lossless;
    public boolean mb_adaptive_frame_field_flag;
    public int num_ref_frames;
    public int num_ref_in_cycle;
    public int nsp_offset;
    public int nsp_top_to_bottom;
    public int pocLSBBIts;
    public int poc_type;
    public int pic_height_in_map_units_minus1;
    public int pic_width_in_mbs_minus1;
    public int profile;
    public boolean seq_scaling_matrix_present;
    public int seq_param_id;
    public boolean separate_planes;
    public int width;
    public int width_in_mb;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.seq_param_id);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.chroma_fmt).append(NumberUtil$ParsableByteArray.decryptString(""));
        sb.append(this.log2_frame_minus4);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.separate_planes);
        sb.append(NumberUtil$ParsableByteArray.decryptString("")).append(this.mb_adaptive_frame_field_flag);
        sb.append(NumberUtil$ParsableByteArray.decryptString(""));
        return sb.toString();
    }
}
