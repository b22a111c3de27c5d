/*
 * Parses H.264 NAL units with ParsableBitArray into the holder classes of this package. isNewFrame
 * and inspectFrame both store their slice description in lastFrame, and isNewFrame compares each
 * slice with the stored one through isNewPicture to report picture boundaries, so mixing the two
 * methods changes that comparison. inspectFrame needs the SpsInfo produced by parseSPS7.
 */
package com.veldano.util;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class VidAccessUnitSignaler {

	AtomicReference<VidAccessUnitSignaler$NalUnitDescription> lastFrame = new AtomicReference<VidAccessUnitSignaler$NalUnitDescription>();
	 
	/**
	 * nalu must start at the NAL header byte, whose first bit is discarded. Without an SPS,
	 * frame_num is read as a fixed 4 bits and no field flags are skipped.
	 */
	public boolean isNewFrame(byte[] nalu) throws Exception {
		int ret = 0;

		ParsableBitArray reader = new ParsableBitArray(nalu);
		VidAccessUnitSignaler$NalUnitDescription nud = new VidAccessUnitSignaler$NalUnitDescription();

		reader.readBit();
		nud.nal_ref_idc = reader.readBits(2);
		nud.nal_unit_type = reader.readBits(5);
		nud.first_mb_in_slice = reader.readUnsignedExpGolombCodedInt();
		nud.slice_type = reader.readUnsignedExpGolombCodedInt();
		nud.pic_parameter_set_id = reader.readUnsignedExpGolombCodedInt();
		nud.frame_num = reader.readBits(4);
		if (nud.nal_unit_type == 5)
			nud.idr_pic_id = reader.readUnsignedExpGolombCodedInt();


		// The comparison runs before the set below, so the previous slice is the reference.
		ret |= isNewPicture(nud);

		lastFrame.set(nud);

		return ret != 0;
	}

	/**
	 * Reads the same fields as isNewFrame but takes the bit widths from sps, which must be
	 * non-null; it stores the result without making a boundary decision.
	 */
	public VidAccessUnitSignaler$NalUnitDescription inspectFrame(byte[] nalu, VidAccessUnitSignaler$SpsInfo sps) throws Exception {
			ParsableBitArray reader = new ParsableBitArray(nalu);
			VidAccessUnitSignaler$NalUnitDescription nud = new VidAccessUnitSignaler$NalUnitDescription();

			reader.readBit();
			nud.nal_ref_idc = reader.readBits(2);
			nud.nal_unit_type = reader.readBits(5);
			nud.first_mb_in_slice = reader.readUnsignedExpGolombCodedInt();
			nud.slice_type = reader.readUnsignedExpGolombCodedInt();
			nud.pic_parameter_set_id = reader.readUnsignedExpGolombCodedInt();
			if (sps.separate_planes)
				reader.readBits(2);
			nud.frame_num = reader.readBits(sps.frame_bits);
			// Both flags must be consumed so that idr_pic_id is read from the right position.
			if (!sps.frame_mbs_only_flag && reader.readBit())	// field_pic_flag
				reader.readBit();	// bottom_field_flag
			if (nud.nal_unit_type == 5)
				nud.idr_pic_id = reader.readUnsignedExpGolombCodedInt();
			lastFrame.set(nud);

			return  nud;
	}

	// Returns 1 when the given NAL unit starts a new picture compared to the last one seen.
	private int isNewPicture(VidAccessUnitSignaler$NalUnitDescription current) {
		// lastFrame is null only before the first slice, so that slice always counts as new.
		if (lastFrame.get() == null) {
			return 1;
		} else {
			VidAccessUnitSignaler$NalUnitDescription last = lastFrame.get();

			// Switching between non-IDR (type 1) and IDR (type 5) slices starts a new picture.
			if ((last.nal_unit_type == 1 && current.nal_unit_type == 5) ||
				(last.nal_unit_type == 5 && current.nal_unit_type == 1)) {
				return 1;
			}

			// Non-slice units and slices that start at macroblock 0 also return 1. For example,
			// two type-1 slices give 0 when the second has first_mb_in_slice 120, and give 1 when
			// it has 0.
			if ((current.nal_unit_type != 1 && current.nal_unit_type != 5) || 
				current.first_mb_in_slice == 0)
				return 1;
		}

		return 0;
	}


	/**
	 * Returns true when the two bytes at start hold nal_ref_idc 3, type 31 and subtype 1, laid out
	 * as in parseNiMTap31. For example, 0x7F 0x08 gives the bits 0 11 11111 00001, so the result
	 * is true.
	 */
	public boolean parseEmptyNalu(byte[] nal, int start) {
		ParsableBitArray pbm = new ParsableBitArray(Arrays.copyOfRange(nal, start, start + 2));

		pbm.readBit();
		if (pbm.readBits(2) != 3)
			return false;
		if (pbm.readBits(5) != 31)
			return false;
		if (pbm.readBits(5) != 1)
			return false;

		return true;
	}
	
	/**
	 * Skips the header byte, then takes the ue(v) pps_id and the next two bits as cabac and
	 * pic_order_present; nothing after them is read.
	 */
	public VidAccessUnitSignaler$PpsInfo parsePPS8(byte[] nal, int start) {
		ParsableBitArray pbm = new ParsableBitArray(Arrays.copyOfRange(nal, start, nal.length));
		VidAccessUnitSignaler$PpsInfo ppsInfo = new VidAccessUnitSignaler$PpsInfo();
		
		pbm.readBits(8);
		ppsInfo.pps_id = pbm.readUnsignedExpGolombCodedInt();
		ppsInfo.cabac = pbm.readBit();
		ppsInfo.pic_order_present = pbm.readBit();
		
		return ppsInfo;
	}
	
	/**
	 * Decodes the two-byte header at start and leaves its last 2 bits unread; only subtype 2 goes
	 * on to split the following bytes into entries.
	 */
	public VidAccessUnitSignaler$NiMTap parseNiMTap31(byte[] nal, int start, int length) {
		ParsableBitArray pbm = new ParsableBitArray(Arrays.copyOfRange(nal, start, start + 2));
		int p = start + 2;
		
		pbm.readBit();
		VidAccessUnitSignaler$NiMTap tap = new VidAccessUnitSignaler$NiMTap();
		tap.nri = pbm.readBits(2);
		tap.naluType = pbm.readBits(5);
		tap.subType = pbm.readBits(5);
		tap.j = pbm.readBit();
		
		if (tap.subType == 2) {
			// each entry: 16-bit size, 16-bit id, optional 8-bit index, then the payload
			int end = Math.min(length, nal.length);
			int header = tap.j ? 5 : 4;
			while (p < end) {
				if (end - p < header) {
					break;
				}
				VidAccessUnitSignaler$NiMTapSliceInfo slice = new VidAccessUnitSignaler$NiMTapSliceInfo();
				// Sizes and ids are big-endian. For example, with j false the bytes 00 03 00 07 AA
				// BB CC give size 3, id 7 and data AA BB CC, and p advances 7.
				int sliceLength = ((nal[p++] & 0xff) << 8) | (nal[p++] & 0xff);
				slice.sliceId = ((nal[p++] & 0xff) << 8) | (nal[p++] & 0xff);
				if (tap.j) {
					slice.sliceIndex = nal[p++] & 0xff;
				}
				
				// A size that runs past end drops this entry and stops the walk; entries already
				// added stay in nalus.
				if (sliceLength > end - p) {
					break;
				}
				slice.data = Arrays.copyOfRange(nal, p, p + sliceLength);
				p += sliceLength;
				
				tap.nalus.add(slice);
			}
		}
		return tap;
	}

	/**
	 * After the header it discards one bit, then reads isIdr, a 6-bit prid, n, 3-bit did, qid and
	 * tid, then u, d, o and a 2-bit rr. Changing any width shifts every later field.
	 */
	public VidAccessUnitSignaler$SVCPrefix parseSVCPrefix14(byte[] nalu, int start) {
		ParsableBitArray pba = new ParsableBitArray(Arrays.copyOfRange(nalu, start, nalu.length));
		VidAccessUnitSignaler$SVCPrefix prefix = new VidAccessUnitSignaler$SVCPrefix();
		
		pba.readBit();
		prefix.nri = pba.readBits(2);
		prefix.naluType = pba.readBits(5);

		pba.readBit();
		prefix.isIdr = pba.readBit();
		prefix.prid = pba.readBits(6);
		
		prefix.n = pba.readBit();
		prefix.did = pba.readBits(3);
		prefix.qid = pba.readBits(3);
		prefix.tid = pba.readBits(3);
		
		prefix.u = pba.readBit();
		prefix.d = pba.readBit();
		
		prefix.o = pba.readBit();
		prefix.rr = pba.readBits(2);
		
		return prefix;
	}

	/**
	 * Skips the header byte and reads up to the cropping offsets, nothing later. Which fields
	 * exist depends on earlier values, so the order of reads is fixed.
	 */
	public VidAccessUnitSignaler$SpsInfo parseSPS7(byte[] nalu, int start) {
		ParsableBitArray pba = new ParsableBitArray(Arrays.copyOfRange(nalu, start, nalu.length));
		VidAccessUnitSignaler$SpsInfo spsInfo = new VidAccessUnitSignaler$SpsInfo();
		int scaled;

		pba.readBits(8);
		spsInfo.profile = pba.readBits(8);
		spsInfo.compatibility = pba.readBits(8);
		spsInfo.level = pba.readBits(8);
		spsInfo.seq_param_id = pba.readUnsignedExpGolombCodedInt();

		spsInfo.chroma_fmt = 1; // 4:2:0 unless the profile gives it
		// Only these profile values carry chroma format, bit depths and scaling lists; other
		// profiles go straight to log2_frame_minus4.
		if (spsInfo.profile == 100 || spsInfo.profile == 110 || spsInfo.profile == 122 ||
			spsInfo.profile == 244 || spsInfo.profile == 44 || spsInfo.profile == 83  || 
			spsInfo.profile == 86 || spsInfo.profile == 118 || spsInfo.profile == 128 ) {
			spsInfo.chroma_fmt = pba.readUnsignedExpGolombCodedInt();
			if (spsInfo.chroma_fmt == 3)
				spsInfo.separate_planes = pba.readBit();
			spsInfo.bit_depth_luma_minus8 = pba.readUnsignedExpGolombCodedInt();
			spsInfo.bit_depth_chroma_minus8 = pba.readUnsignedExpGolombCodedInt();
			spsInfo.lossless = pba.readBit();
			spsInfo.seq_scaling_matrix_present = pba.readBit();
			if (spsInfo.seq_scaling_matrix_present) {
				// The lists are skipped rather than stored, but they must be consumed to reach
				// later fields; the first six hold 16 entries and the rest hold 64.
				scaled = (spsInfo.chroma_fmt == 3 ? 12: 8);
				for (int k = 0; k < scaled; k++) {
					if (pba.readBit()) {	// seq_scaling_list_present_flag[ i ]
						if (k < 6)	// if( i < 6 ) 
							skipScalingList(16, pba);
						else
							skipScalingList(64, pba);
					}
				}
			}
		}
			spsInfo.log2_frame_minus4 = pba.readUnsignedExpGolombCodedInt();
			spsInfo.frame_bits = spsInfo.log2_frame_minus4 + 4;
			spsInfo.poc_type = pba.readUnsignedExpGolombCodedInt();
			if (spsInfo.poc_type == 0) {
				spsInfo.pocLSBBIts = pba.readUnsignedExpGolombCodedInt() + 4;
			} else if (spsInfo.poc_type == 1) {
				pba.readBit();	// delta_pic_order_always_zero_flag
				spsInfo.nsp_offset = pba.readSignedExpGolombCodedInt();
				spsInfo.nsp_top_to_bottom = pba.readSignedExpGolombCodedInt();
				spsInfo.num_ref_in_cycle = pba.readUnsignedExpGolombCodedInt();
				for (int k = 0; k < spsInfo.num_ref_in_cycle; k++)
					pba.readSignedExpGolombCodedInt();			
			} else if (spsInfo.poc_type == 2) {
				// nothing !?
			}
		spsInfo.num_ref_frames	= pba.readUnsignedExpGolombCodedInt();
		spsInfo.gaps_allowed = pba.readBit();
		spsInfo.pic_width_in_mbs_minus1 = pba.readUnsignedExpGolombCodedInt();
		spsInfo.pic_height_in_map_units_minus1 = pba.readUnsignedExpGolombCodedInt();
		spsInfo.width_in_mb	 = spsInfo.pic_width_in_mbs_minus1 + 1;
		
		spsInfo.frame_mbs_only_flag	= pba.readBit();
		if (!spsInfo.frame_mbs_only_flag)
			spsInfo.mb_adaptive_frame_field_flag = pba.readBit();
			
		spsInfo.direct_8x8_inference = pba.readBit();
		spsInfo.frame_cropping = pba.readBit();
		if (spsInfo.frame_cropping) {
			spsInfo.frame_cropping_rect_left_offset = pba.readUnsignedExpGolombCodedInt();
			spsInfo.frame_cropping_rect_right_offset = pba.readUnsignedExpGolombCodedInt();
			spsInfo.frame_cropping_rect_top_offset = pba.readUnsignedExpGolombCodedInt();
			spsInfo.frame_cropping_rect_bottom_offset = pba.readUnsignedExpGolombCodedInt();
		}
			
		spsInfo.height_in_mu = spsInfo.pic_height_in_map_units_minus1 + 1;
		// Without frame_mbs_only_flag a map unit spans two macroblock rows, so 34 map units give
		// 68.
		spsInfo.height_in_mb = (2 - (spsInfo.frame_mbs_only_flag ? 1 : 0)) * spsInfo.height_in_mu;
		
		if (spsInfo.chroma_fmt == 0 && !spsInfo.separate_planes) {
			spsInfo.SubWidthC = 0;
			spsInfo.SubHeightC = 0;
		} else if (spsInfo.chroma_fmt == 1 && !spsInfo.separate_planes) {
			spsInfo.SubWidthC = 2;
			spsInfo.SubHeightC = 2;
		} else if (spsInfo.chroma_fmt == 2 && !spsInfo.separate_planes) {
			spsInfo.SubWidthC = 2;
			spsInfo.SubHeightC = 1;
		} else if (spsInfo.chroma_fmt == 3){
			if (!spsInfo.separate_planes) {
				spsInfo.SubWidthC = 1;
				spsInfo.SubHeightC = 1;
			} else {
				spsInfo.SubWidthC = 0;
				spsInfo.SubHeightC = 0;				
			}
		}
		
		// Example: width_in_mb 120, 68 frame macroblock rows, 4:2:0 chroma and a bottom crop of 4
		// give width 120*16 = 1920 and height 68*16 - 2*1*4 = 1080.
		spsInfo.width = spsInfo.width_in_mb * 16 - spsInfo.SubWidthC * 
				(spsInfo.frame_cropping_rect_left_offset + spsInfo.frame_cropping_rect_right_offset);
		spsInfo.height = spsInfo.height_in_mb * 16 - spsInfo.SubHeightC * (2 - (spsInfo.frame_mbs_only_flag ? 1: 0)) *
				(spsInfo.frame_cropping_rect_top_offset + spsInfo.frame_cropping_rect_bottom_offset);

		return spsInfo;
	}
	
	// Reads past a scaling list without keeping its values.
	private void skipScalingList(int len, ParsableBitArray pba) {
		// Each delta updates the scale modulo 256, and once nextScale is 0 no more codes are read.
		// For example, a first delta of -8 gives (8 - 8 + 256) % 256 = 0, so the whole list
		// consumes a single code.
		long lastScale = 8, nextScale = 8, delta;
		for (int j = 0; j < len; j++) {
			if (nextScale != 0) {
				delta = pba.readSignedExpGolombCodedInt();
				nextScale = (lastScale + delta + 256) % 256;
			}
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}
	
	/**
	 * Returns what the latest isNewFrame or inspectFrame call stored, or null if neither has run.
	 */
	public VidAccessUnitSignaler$NalUnitDescription getLastFrame() {
		return lastFrame.get();
	}
}
