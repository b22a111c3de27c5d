package com.veldano.media.util;

import com.veldano.util.ByteUtil;
import com.veldano.util.ParsableBitArray;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NAL parser
 */
public class NALUtil {

	protected static Logger log = LoggerFactory.getLogger(NALUtil.class);

	public static final String[] AVC_NAL_TYPES = new String[] { AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
			AudioUtil$NALUtil$SpsInfo.decryptString(""),
	};

	public static final byte[] NAL_PREFIX = { 0, 0, 0, 1 };
	public static final byte[] NAL_SUB_PREFIX = { 0, 0, 1 };

	private static int bit7Mask = (1 << 7); // 128
	private static int bit6Mask = (1 << 6); // 64
	private static int bit5Mask = (1 << 5); // 32
	private static int bit4Mask = (1 << 4); // 16
	private static int bit3Mask = (1 << 3);// 8
	private static int bit2Mask = (1 << 2);// 4
	private static int bit1Mask = (1 << 1); // 2
	private static int bit0Mask = (1 << 0); // 1

	public static int FUupper = bit7Mask | bit6Mask | bit5Mask; // 128 + 64 + 32
																// = 224
	public static int FUlower = bit4Mask | bit3Mask | bit2Mask | bit1Mask | bit0Mask; // 16
																						// +
																						// 8
																						// +
																						// 4
																						// +
																						// 2
																						// +
																						// 1

	public static final int CodedSlice = 1; // Coded slice
	public static final int DataPartitionA = 2; // Partition A
	public static final int DataPartitionB = 3; // Partition B
	public static final int DataPartitionC = 4; // Partition C
	public static final int IDR = 5; // IDR
	public static final int SEI = 6; // Supplemental enhancement information
	public static final int SPS = 7; // Sequence parameter set
	public static final int PPS = 8; // Picture parameter set
	public static final int AUD = 9; // Access unit delimiter
	public static final int FUA = 28; // Fragmentation unit - A

	/**
	 * Checks if frame is SVC
	 */
	public static boolean isSVC(byte[] bytes, int count) {
		// NALU header: 1 byte
		// ---------------
		// F NRI Type
		// 1 2 5
		//
		// Type is the NAL type
		// F = forbidden_zero_bit; must be 0.
		boolean F = ((bytes[0] & 0xFF) >> 7) == 1;
		// NRI = nal_ref_idc; not equal to 0 specifies the importance of the NAL
		// unit for the reconstruction of the sample.
		int NRI = ((bytes[0] & 0xFF) >> 5) & 3;
		// Type = nal_unit_type; specifies the NAL unit payload type
		int Type = bytes[0] & 0x1F;
		// switch on type
		switch (Type) {
		case 14: // Prefix NAL unit in SVC
		case 15: // Subset SPS in SVC
		case 20: // Coded slice extension in SVC
		case 30:
		case 31:
			return true;
		}
		return false;
	}

	/**
	 * Returns a list of NAL units as ByteBuffers.
	 * 
	 * @param buffer
	 *            length prefixed NAL units
	 * @param nalSizeLength
	 *            size of the length prefix, 4 or 3
	 * @return
	 */
	public static List<ByteBuffer> getNals(ByteBuffer buffer, int nalSizeLength) {
		List<ByteBuffer> list = new LinkedList<ByteBuffer>();
		if (log.isTraceEnabled()) {
			int start = buffer.position();
			// dump buffer
			log.trace(AudioUtil$NALUtil$SpsInfo.decryptString(""),
					ByteUtil.dumpBytes(buffer.array(), buffer.limit(), true));
			// reset position
			buffer.position(start);
		}
		if (buffer.limit() < 6) {
			log.debug(AudioUtil$NALUtil$SpsInfo.decryptString(""));
			return list;
		}
		do {
			// check the length of the nalu
			int naluLength = 0;
			if (nalSizeLength == 4) {
				naluLength = buffer.getInt();
			} else {
				// convert the length bytes to int
				naluLength = (buffer.get() & 0xFF) << 16;
				naluLength |= (buffer.get() & 0xFF) << 8;
				naluLength |= (buffer.get() & 0xFF);
			}
			// read nal length
			if (log.isTraceEnabled()) {
				log.trace(AudioUtil$NALUtil$SpsInfo.decryptString(""), naluLength, buffer.limit());
			}
			// stop when the length does not fit the remaining data
			if (naluLength <= 0 || naluLength > buffer.remaining()) {
				break;
			}
			// setup a buffer for this nalu
			byte[] naluBal = new byte[naluLength];
			buffer.get(naluBal);
			// NAL unit type from the header byte
			int naluType = (naluBal[0] & 0x1F);
			if (log.isTraceEnabled()) {
				log.trace(AudioUtil$NALUtil$SpsInfo.decryptString(""), naluType,
						ByteUtil.dumpBytes(naluBal, Math.min(256, naluLength), true));
			}
			ByteBuffer nalChunk = ByteBuffer.wrap(naluBal);
			list.add(nalChunk);
			// check if there are more nals
		} while (buffer.remaining() > nalSizeLength + 1);
		return list;
	}

	/**
	 * Returns a list of NAL units as ByteBuffers.
	 * 
	 * @param buffer
	 * @return
	 */
	private static List<ByteBuffer> readNalsWithLengthPrefix(ByteBuffer buffer) {
		List<ByteBuffer> list = new LinkedList<ByteBuffer>();
		if (buffer.limit() < 6) {
			log.debug(AudioUtil$NALUtil$SpsInfo.decryptString(""));
			return list;
		}
		do {
			// check the length of the nalu
			int naluLength = buffer.getInt();
			// stop when the length does not fit the remaining data
			if (naluLength < 0 || naluLength > buffer.remaining()) {
				break;
			}
			// bytes to hold the nalu
			byte[] naluBal = new byte[naluLength];
			buffer.get(naluBal);
			// add buffer
			list.add(ByteBuffer.wrap(naluBal));
			// check for more data
		} while (buffer.remaining() > 6);
		return list;
	}

	/**
	 * Returns a list of NAL units as ByteBuffers that are prefixed.
	 * 
	 * @param buffer
	 * @param startCodePrefix
	 *            false = length, true = start code
	 * @return
	 */
	private static List<ByteBuffer> toPrefixedNals(ByteBuffer buffer, boolean startCodePrefix) {
		if (!startCodePrefix) {
			return readNalsWithLengthPrefix(buffer);
		}
		List<ByteBuffer> list = new LinkedList<ByteBuffer>();
		if (buffer.limit() < 6) {
			log.debug(AudioUtil$NALUtil$SpsInfo.decryptString(""));
			return list;
		}
		int sizeBuffer = 4;
		do {
			// check the length of the nalu
			int naluLength = buffer.getInt();
			// read nal length
			log.debug(AudioUtil$NALUtil$SpsInfo.decryptString(""), naluLength);
			// stop when the length does not fit the remaining data
			if (naluLength <= 0 || naluLength > buffer.remaining()) {
				break;
			}
			// bytes to hold the nalu
			byte[] naluBal = new byte[naluLength];
			buffer.get(naluBal);
			// NAL unit type from the header byte
			int naluType = (naluBal[0] & 0x1F);
			if (log.isTraceEnabled()) {
				log.trace(AudioUtil$NALUtil$SpsInfo.decryptString(""), AVC_NAL_TYPES[naluType]);
			}
			// create space to put the start code prefix and the nalu
			ByteBuffer copy = ByteBuffer.allocate(naluLength + sizeBuffer);
			// create prefix using size buffer
			if (sizeBuffer == 3) {
				copy.put(NAL_SUB_PREFIX);
			} else {
				copy.put(NAL_PREFIX);
			}
			copy.put(naluBal);
			copy.flip();
			// add buffer
			list.add(copy);
			// check for more data
		} while (buffer.remaining() > 6);
		return list;
	}

	/**
	 * Searches for the next start code prefix.
	 * 
	 * @param dataBuffer
	 * @param offset
	 * @return start offset in the buffer or -1
	 */
	public static int findNextNal(ByteBuffer dataBuffer, int offset) {
		log.debug(AudioUtil$NALUtil$SpsInfo.decryptString(""), offset, ByteUtil.toHexString(Arrays.copyOfRange(dataBuffer.array(), offset, offset + 30)));
		int i = 0;
		try {
			while (dataBuffer.limit() - dataBuffer.position() - offset >= 4) {
				log.debug(AudioUtil$NALUtil$SpsInfo.decryptString(""), (dataBuffer.limit() - dataBuffer.position() - offset), i);
				byte b = dataBuffer.get();
				if (b == 0x00) {
					i++;
					continue;
				}
				if (b == 0x01) {
					if (i >= 3) {
						return dataBuffer.position() - 4; // start offset in the
															// buffer
					}
				}
				i = 0;
			}
		} catch (Exception ex) {
			return -1;
		}
		// didn't find an start code prefix
		return -1;
	}

	public static int readNalType(byte firstByte) {
		firstByte &= 0x1F;
		return firstByte;
	}

	public static NALUtil$NalUnitDescription parsePPS(byte[] bytes, int offset) {

		bytes = Arrays.copyOfRange(bytes, offset, bytes.length);

		ParsableBitArray bitArray = new ParsableBitArray(bytes);
		NALUtil$NalUnitDescription description = new NALUtil$NalUnitDescription();

		bitArray.readBits(8); // skip NAL

		description.pic_parameter_set_id = bitArray.readUnsignedExpGolombCodedInt();
		description.seq_parameter_set_id = bitArray.readUnsignedExpGolombCodedInt();

		return description;

	}

	public static NALUtil$NalUnitDescription parseFrame(byte[] bytes, int offset) {

		bytes = Arrays.copyOfRange(bytes, offset, bytes.length);

		ParsableBitArray bitArray = new ParsableBitArray(bytes);
		NALUtil$NalUnitDescription description = new NALUtil$NalUnitDescription();

		// Forbiden Zero
		bitArray.readBit();

		description.nal_ref_idc = bitArray.readBits(2); // nal_ref_idc
		description.nal_unit_type = bitArray.readBits(5); // nal_unit_type

		description.first_mb_in_slice = bitArray.readUnsignedExpGolombCodedInt(); // first_mb_in_slice
		description.slice_type = bitArray.readUnsignedExpGolombCodedInt(); // slice_type
		description.pic_parameter_set_id = bitArray.readUnsignedExpGolombCodedInt(); // pps
		description.frame_num = bitArray.readBits(4); // frame_num

		if (description.nal_unit_type == 5) {
			description.idr_pic_id = bitArray.readUnsignedExpGolombCodedInt(); // read
																				// IDR
		}

		return description;

	}

	public static NALUtil$SpsInfo parseSPS(byte[] buffer, int offset) {
		ParsableBitArray bitArray = new ParsableBitArray(Arrays.copyOfRange(buffer, offset, buffer.length));
		NALUtil$SpsInfo info = new NALUtil$SpsInfo();

		bitArray.readBits(8);
		info.profile = bitArray.readBits(8); // profile
		info.compatibility = bitArray.readBits(8); // compatibility
		info.level = bitArray.readBits(8); // level

		info.seq_param_id = bitArray.readUnsignedExpGolombCodedInt(); // seq_parameter_set_id
		info.chroma_fmt = 1; // 4:2:0
		if (info.profile == 100 || info.profile == 110 || info.profile == 122 || info.profile == 244
				|| info.profile == 44 || info.profile == 83 || info.profile == 86 || info.profile == 118
				|| info.profile == 128) {
			info.chroma_fmt = bitArray.readUnsignedExpGolombCodedInt(); // chroma_format_idc
			// chroma_format_idc == 3 (4:4:4)
			if (info.chroma_fmt == 3) {
				// separate_colour_plane_flag
				info.separate_planes = bitArray.readBit();
			}
			info.bit_depth_luma_minus8 = bitArray.readUnsignedExpGolombCodedInt(); // bit_depth_luma_minus8
			info.bit_depth_chroma_minus8 = bitArray.readUnsignedExpGolombCodedInt(); // bit_depth_chroma_minus8
			info.lossless = bitArray.readBit(); // qpprime_y_zero_transform_bypass_flag
			// seq_scaling_matrix_present_flag
			info.seq_scaling_matrix_present = bitArray.readBit();
			if (info.seq_scaling_matrix_present) {
				int limit = (info.chroma_fmt != 3) ? 8 : 12;
				for (int idx = 0; idx < limit; idx++) {
					// seq_scaling_list_present_flag
					if (bitArray.readBit()) {
						if (idx < 6) {
							skipScalingList(16, bitArray);
						} else {
							skipScalingList(64, bitArray);
						}
					}
				}
			}
		}
			info.log2_frame_minus4 = bitArray.readUnsignedExpGolombCodedInt(); // log2_max_frame_num_minus4
			info.frame_bits = info.log2_frame_minus4 + 4;
			info.poc_type = bitArray.readUnsignedExpGolombCodedInt(); // pic_order_cnt_type
			if (info.poc_type == 0) {
				info.pocLSBBIts = bitArray.readUnsignedExpGolombCodedInt() + 4; // log2_max_pic_order_cnt_lsb_minus4
			} else if (info.poc_type == 1) {
				bitArray.readBit(); // delta_pic_order_always_zero_flag
				info.nsp_offset = bitArray.readSignedExpGolombCodedInt(); // offset_for_non_ref_pic
				info.nsp_top_to_bottom = bitArray.readSignedExpGolombCodedInt(); // offset_for_top_to_bottom_field
				info.num_ref_in_cycle = bitArray.readUnsignedExpGolombCodedInt(); // num_ref_frames_in_pic_order_cnt_cycle
				// offset_for_ref_frame
				for (int idx = 0; idx < info.num_ref_in_cycle; idx++) {
					bitArray.readSignedExpGolombCodedInt();
				}
			} else if (info.poc_type != 2) {
				// invalid
			}
			info.num_ref_frames = bitArray.readUnsignedExpGolombCodedInt(); // max_num_ref_frames
			info.gaps_allowed = bitArray.readBit(); // gaps_in_frame_num_value_allowed_flag
			info.mbs_width = bitArray.readUnsignedExpGolombCodedInt(); // pic_width_in_mbs_minus1
			info.mbs_height = bitArray.readUnsignedExpGolombCodedInt(); // pic_height_in_map_units_minus1
			info.width = (info.mbs_width + 1) * 16; // width
			info.height = (info.mbs_height + 1) * 16; // height
			// read the frame_mbs_only_flag
			boolean frameMbsOnly = bitArray.readBit();
			if (!frameMbsOnly) {
				info.mb_adaptive_frame_field_flag = bitArray.readBit();
				// field coding: each map unit is a pair of macroblocks, one above the other
				info.height *= 2;
			}
			info.direct_8x8_inference = bitArray.readBit(); // direct_8x8_inference_flag
			// frame_cropping_flag
			info.frame_cropping = bitArray.readBit();
			if (info.frame_cropping) {
				info.frame_cropping_rect_left_offset = bitArray.readUnsignedExpGolombCodedInt(); // frame_crop_left_offset
				info.frame_cropping_rect_right_offset = bitArray.readUnsignedExpGolombCodedInt(); // frame_crop_right_offset
				info.frame_cropping_rect_top_offset = bitArray.readUnsignedExpGolombCodedInt(); // frame_crop_top_offset
				info.frame_cropping_rect_bottom_offset = bitArray.readUnsignedExpGolombCodedInt(); // frame_crop_bottom_offset
			}
		return info;
	}

	/**
	 * Skip over Scaling Lists in H264 stream
	 *
	 * @param sizeoflist
	 *            size of the scaling list either 16 or 64
	 * @param ptrbits
	 *            bitarray being read
	 */
	private static void skipScalingList(int sizeoflist, ParsableBitArray ptrbits) {

		long lastScale = 8, nextScale = 8;

		for (int j = 0; j < sizeoflist; j++) {
			if (nextScale != 0) {
				long deltaScale = ptrbits.readSignedExpGolombCodedInt();
				nextScale = (lastScale + deltaScale + 256) % 256;
			}
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

}
