package com.veldano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

    @Test
    public void sharedObjectJsonBecomesJavaValues() {
        // Nested JSON arrays become lists and objects become maps. The params are compared by
        // toString, so the list and map classes used do not matter.
        Map<String, Object> map = JSONConverter.toMap("{\"name\":\"chat\",\"persistent\":false,\"params\":[[{\"hello\":0.5}],\"x\"],\"version\":3}");
        assertEquals("chat", map.get("name"));
        assertEquals(Boolean.FALSE, map.get("persistent"));
        // Read through Number because the integer type produced is not fixed.
        assertEquals(3, ((Number) map.get("version")).intValue());
        assertEquals(Arrays.asList(Collections.singletonList(Collections.singletonMap("hello", 0.5)), "x").toString(), map.get("params").toString());
    }

    @Test
    public void sendSignaturesOfTheSameMessageAreEqualAndFresh() {
        SendSignature a = SendSignature.build("attributes", "{\"k\":1}");
        assertEquals(a, SendSignature.build("attributes", "{\"k\":1}"));
        assertNotEquals(a, SendSignature.build("attributes", "{\"k\":2}"));
        // A signature just built is not yet expired.
        assertFalse(SendSignature.isExpired().test(a));
    }

    @Test
    public void hexAndBigEndianReads() throws Exception {
        assertEquals(0x01ff, NumberUtil.getHex2Int("01ff"));
        assertEquals(0xcafeba, NumberUtil.getHex2Int("cafeba"));
        // Offset 1 skips the 9, and the bytes 1, 2, 3 are read big-endian as 0x010203.
        assertEquals(0x010203, NumberUtil.readInt24(new byte[] { 9, 1, 2, 3 }, 1));
        // 0xff, 0xfe is read unsigned as 65534, not as the signed -2.
        assertEquals(0xfffe, NumberUtil.readUnsignedShort(new byte[] { (byte) 0xff, (byte) 0xfe }, 0));
        assertTrue(NumberUtil.safeLongToInt(1L << 33) == 2);
    }
}
