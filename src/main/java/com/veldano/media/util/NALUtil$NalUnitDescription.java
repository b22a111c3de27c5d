/*
 * Holds header fields that NALUtil.parseFrame reads from a slice NAL unit, or that
 * NALUtil.parsePPS reads from a picture parameter set; each parser fills only its own fields, and
 * the others stay 0.
 */
package com.veldano.media.util;

public class NALUtil$NalUnitDescription {

	public int nal_ref_idc;

	public int nal_unit_type;

	public int first_mb_in_slice;

	public int slice_type;

	public int pic_parameter_set_id;

	/**
	 * parseFrame reads a fixed 4 bits here, so the value ranges from 0 to 15.
	 */
	public int frame_num;

	/**
	 * Set only when nal_unit_type is 5; otherwise it stays 0.
	 */
	public int idr_pic_id;

	public int seq_parameter_set_id;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(nal_unit_type);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(frame_num);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(first_mb_in_slice);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(pic_parameter_set_id);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		builder.append(slice_type);
		builder.append(AudioUtil$NALUtil$SpsInfo.decryptString(""));
		return builder.toString();
	}
}
