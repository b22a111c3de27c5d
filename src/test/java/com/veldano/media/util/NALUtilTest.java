package com.veldano.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NALUtilTest {

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void parsesTheSizeOfBaselineAndHighProfileSps() {
        // baseline 640x480 (the camera's sprop-parameter-sets), after one byte before the NAL
        NALUtil$SpsInfo baseline = NALUtil.parseSPS(bytes(0, 0x67, 0x42, 0x00, 0x1e, 0x95, 0xa8, 0x28, 0x0f, 0x64), 1);
        assertEquals(66, baseline.profile);
        assertEquals(30, baseline.level);
        assertEquals(2, baseline.poc_type);
        assertEquals(640, baseline.width);
        assertEquals(480, baseline.height);
        assertFalse(baseline.frame_cropping);
        // high profile 1280x720: chroma format, bit depths and scaling flags come first
        NALUtil$SpsInfo high = NALUtil.parseSPS(bytes(0x67, 0x64, 0x00, 0x1f, 0xac, 0xd9, 0x40, 0x50, 0x05, 0xbb, 0x01, 0x10), 0);
        assertEquals(100, high.profile);
        assertEquals(1, high.chroma_fmt);
        assertEquals(1280, high.width);
        assertEquals(720, high.height);
        // main profile 720x576, interlaced: each map unit is two macroblock rows
        NALUtil$SpsInfo interlaced = NALUtil.parseSPS(bytes(0x67, 0x4d, 0x00, 0x1e, 0xf4, 0x05, 0xa1, 0x26, 0x40), 0);
        assertEquals(720, interlaced.width);
        assertEquals(576, interlaced.height);
    }

    @Test
    public void aNonIdrSliceHasNoIdrPictureId() {
        // P slice: first_mb 0, slice_type 0, pps 0, frame_num 1, then slice data
        NALUtil$NalUnitDescription slice = NALUtil.parseFrame(bytes(0x41, 0xe2, 0x80), 0);
        assertEquals(1, slice.nal_unit_type);
        assertEquals(1, slice.frame_num);
        assertEquals(0, slice.idr_pic_id);
    }

    @Test
    public void findsAStartCodeWhenTheOffsetIsPastThirtyBytes() {
        byte[] data = new byte[64];
        data[7] = 1;
        assertEquals(4, NALUtil.findNextNal(java.nio.ByteBuffer.wrap(data), 32));
    }
}
