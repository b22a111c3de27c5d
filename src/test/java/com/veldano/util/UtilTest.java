/*
 * Covers utility classes, starting with JSON conversion of shared-object messages in both
 * directions. Other tests cover H.264 SPS and slice-header parsing in VidAccessUnitSignaler,
 * equality and freshness of send signatures, and hex and big-endian number reads. Byte arrays come
 * from a bytes helper shared with the NAL utility tests.
 */
package com.veldano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static com.veldano.media.util.NALUtilTest.bytes;

public class UtilTest {

    @Test
    public void sharedObjectJsonBecomesJavaValues() {
        // Numbers come back as Number, hence the intValue check; nested arrays and objects are
        // compared through their string form as lists and maps.
        Map<String, Object> map = JSONConverter.toMap("{\"name\":\"chat\",\"persistent\":false,\"params\":[[{\"hello\":0.5}],\"x\"],\"version\":3}");
        assertEquals("chat", map.get("name"));
        assertEquals(Boolean.FALSE, map.get("persistent"));
        assertEquals(3, ((Number) map.get("version")).intValue());
        assertEquals(Arrays.asList(Collections.singletonList(Collections.singletonMap("hello", 0.5)), "x").toString(), map.get("params").toString());
    }

    @Test
    public void aJsonObjectValueIsWrittenAsItsText() {
        com.google.gson.JsonObject value = new com.google.gson.JsonObject();
        value.addProperty("k", 1);
        // A Gson JsonObject value is written as its own JSON text, unescaped, not as a quoted
        // string.
        assertTrue(JSONConverter.toJson("so", 1, false, Collections.singletonMap("a", value)).contains("{\"k\":1}"));
    }

    @Test
    public void quotesBackslashesNewlinesAndNullsAreWrittenAsJson() {
        Map<String, Object> data = new java.util.HashMap<>();
        data.put("say \"hi\"", "a\\b\nc");
        data.put("none", Arrays.asList("x", null));
        String json = JSONConverter.toJson("room \"1\"", 1, false, data);
        // Quotes in the name, in a key and in a value are escaped, as are backslash and newline,
        // and a null list element is written as null.
        assertTrue(json.contains("room \\\"1\\\""));
        assertTrue(json.contains("say \\\"hi\\\""));
        assertTrue(json.contains("a\\\\b\\nc"));
        assertTrue(json.contains("null"));
    }

    @Test
    public void spsOfBaselineMainAndInterlacedStreamsGiveTheirSize() {
        VidAccessUnitSignaler signaler = new VidAccessUnitSignaler();
        // baseline 640x480
        VidAccessUnitSignaler$SpsInfo baseline = signaler.parseSPS7(bytes(0x67, 0x42, 0x00, 0x1e, 0x95, 0xa8, 0x28, 0x0f, 0x64), 0);
        assertEquals(2, baseline.poc_type);
        assertEquals(640, baseline.width);
        assertEquals(480, baseline.height);
        // baseline 1920x1088 cropped by 4 chroma rows to 1080
        VidAccessUnitSignaler$SpsInfo cropped = signaler.parseSPS7(bytes(0x67, 0x42, 0x00, 0x1e, 0xda, 0x01, 0xe0, 0x08, 0x9f, 0x95), 0);
        assertEquals(1920, cropped.width);
        assertEquals(1080, cropped.height);
        // main profile 720x576, interlaced
        VidAccessUnitSignaler$SpsInfo interlaced = signaler.parseSPS7(bytes(0x67, 0x4d, 0x00, 0x1e, 0xf4, 0x05, 0xa1, 0x26, 0x40), 0);
        assertEquals(720, interlaced.width);
        assertEquals(576, interlaced.height);
        // No cropping applies here, so 576 is the full coded height.
        assertFalse(interlaced.frame_cropping);
    }

    @Test
    public void aSliceIsReadWithTheFrameNumberWidthAndFieldFlagsOfItsSps() throws Exception {
        VidAccessUnitSignaler signaler = new VidAccessUnitSignaler();
        // 8-bit frame_num, progressive
        VidAccessUnitSignaler$SpsInfo baseline = signaler.parseSPS7(bytes(0x67, 0x42, 0x00, 0x1e, 0x95, 0xa8, 0x28, 0x0f, 0x64), 0);
        // The SPS is passed in because the widths of frame_num and the field flags in the slice
        // header depend on it.
        VidAccessUnitSignaler$NalUnitDescription idr = signaler.inspectFrame(bytes(0x65, 0x88, 0x80, 0x13), baseline);
        assertEquals(0, idr.frame_num);
        assertEquals(3, idr.idr_pic_id);
        VidAccessUnitSignaler$NalUnitDescription p = signaler.inspectFrame(bytes(0x41, 0x9a, 0x03), baseline);
        assertEquals(1, p.frame_num);
        assertEquals(0, p.idr_pic_id);
        // 4-bit frame_num, interlaced: a bottom field
        VidAccessUnitSignaler$SpsInfo interlaced = signaler.parseSPS7(bytes(0x67, 0x4d, 0x00, 0x1e, 0xf4, 0x05, 0xa1, 0x26, 0x40), 0);
        assertEquals(3, signaler.inspectFrame(bytes(0x65, 0x88, 0x84, 0x4f), interlaced).idr_pic_id);
        // a P slice after it starts a new picture; it has no IDR picture id to read past its end
        assertTrue(signaler.isNewFrame(bytes(0x41, 0x9a, 0x03)));
    }

    @Test
    public void aNalUnitIsReadFromItsOffset() {
        VidAccessUnitSignaler signaler = new VidAccessUnitSignaler();
        // after a start code: an empty NAL unit, then an NI-MTAP header (type 31, subtype 2)
        assertTrue(signaler.parseEmptyNalu(bytes(0, 0, 0, 1, 0x7f, 0x08), 4));
        // The last two arguments are the offset 4, just after the start code, and the end, 11,
        // which is the array's length.
        VidAccessUnitSignaler$NiMTap tap = signaler.parseNiMTap31(bytes(0, 0, 0, 1, 0x7f, 0x10, 0, 1, 0, 9, 0x65), 4, 11);
        assertEquals(2, tap.subType);
        assertEquals(1, tap.nalus.size());
        assertEquals(9, tap.nalus.get(0).sliceId);
    }

    @Test
    public void sendSignaturesOfTheSameMessageAreEqualAndFresh() {
        SendSignature a = SendSignature.build("attributes", "{\"k\":1}");
        assertEquals(a, SendSignature.build("attributes", "{\"k\":1}"));
        assertNotEquals(a, SendSignature.build("attributes", "{\"k\":2}"));
        assertEquals(SendSignature.build("call", new Object[] { "x", 1 }), SendSignature.build("call", new Object[] { "x", 1 }));
        // isExpired returns a predicate, and a signature just built does not match it.
        assertFalse(SendSignature.isExpired().test(a));
        // hashes swapped between the two parts are not the same signature in order either
        assertNotEquals(0, SendSignature.build("a", "b").compareTo(SendSignature.build("b", "a")));
    }

    @Test
    public void hexAndBigEndianReads() throws Exception {
        // getHex2Int parses hex text that has no prefix.
        assertEquals(0x01ff, NumberUtil.getHex2Int("01ff"));
        assertEquals(0xcafeba, NumberUtil.getHex2Int("cafeba"));
        // readInt24 reads three bytes big-endian from offset 1, skipping the 9: 0x01, 0x02 and
        // 0x03 give 0x010203.
        assertEquals(0x010203, NumberUtil.readInt24(new byte[] { 9, 1, 2, 3 }, 1));
        assertEquals(0xfffe, NumberUtil.readUnsignedShort(new byte[] { (byte) 0xff, (byte) 0xfe }, 0));
        // A plain (int) cast of 1L << 33 would give 0, while safeLongToInt yields 2.
        assertTrue(NumberUtil.safeLongToInt(1L << 33) == 2);
    }
}
