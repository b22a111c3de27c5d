/*
 * Holds the fields NALUtil.parseSPS reads from an H.264 sequence parameter set, plus the picture
 * size it derives from them; parseSPS fills a new instance on each call.
 */
package com.veldano.media.util;

public class NALUtil$SpsInfo {

	/**
	 * The four cropping offsets are read only when frame_cropping is true, otherwise stay 0, and
	 * are never subtracted from width or height.
	 */
	public int frame_cropping_rect_bottom_offset;

	public int frame_cropping_rect_top_offset;

	public int frame_cropping_rect_right_offset;

	public int frame_cropping_rect_left_offset;

	public boolean frame_cropping;

	public boolean direct_8x8_inference;

	public boolean mb_adaptive_frame_field_flag;

	public boolean separate_planes;

	public boolean lossless;

	/**
	 * Set to (mbs_height + 1) * 16 and doubled when frame_mbs_only_flag is 0; for example,
	 * mbs_height 33 gives 544, or 1088 when that flag is 0.
	 */
	public int height;

	public int width;

	public int mbs_height;

	public int mbs_width;

	public boolean gaps_allowed;

	public int num_ref_frames;

	/**
	 * Holds log2_max_pic_order_cnt_lsb_minus4 plus 4 and is read only when poc_type is 0.
	 */
	public int pocLSBBIts;

	public int num_ref_in_cycle;

	public int nsp_top_to_bottom;

	public int nsp_offset;

	public int poc_type;

	public int frame_bits;

	public int log2_frame_minus4;

	public boolean seq_scaling_matrix_present;

	public int bit_depth_chroma_minus8;

	public int bit_depth_luma_minus8;

	/**
	 * Defaults to 1 and is read from the stream only for the high profiles that parseSPS lists.
	 */
	public int chroma_fmt;

	public int seq_param_id;

	public int level;

	public int compatibility;

	public int profile;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(frame_cropping_rect_bottom_offset);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(frame_cropping_rect_top_offset);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(frame_cropping_rect_right_offset);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(frame_cropping_rect_left_offset);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(chroma_fmt);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(width);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(height);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		return builder.toString();
	}
}
