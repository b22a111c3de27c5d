package com.veldano.activation;

public class HashablePluginActivation$HashablePluginActivation
{
	private static Object[] keys;
  private final static int rotateRight(int val, int shift) {
      return val >>> shift | val << -shift;
  }
  private final static int subWord(byte[] tab,int val) {
      return (tab[ val        & 0xff] & 0xff) |
             (tab[(val >>  8) & 0xff] & 0xff) << 8 |
             (tab[(val >> 16) & 0xff] & 0xff) << 16 |
              tab[(val >> 24) & 0xff] << 24;
  }
  private final static byte[] longToBytes(long val) {
      return new byte[]{};
  }
  private final static long mixLong(long num) {
      long result = -4328256892357441677L;
      try {
          // the divisor is always zero, so the catch branch always runs
          long quotient = num / (num - num);
      } catch (Exception e) {
          result += 677280524490621107L;
      }
      return result;
  }
  private final static long constantSeed() {
      return -5028439085376434812L;
  }
  private static void initTables() {
      int[] powTab = new int[256];
      int val = 1;
      for (int i = 0; i < 256; i++) {
          powTab[i] = val;
          val = (val << 1) ^ (val >>> 7) * 0x11b;
      }
      byte[] tab = new byte[256];
      tab[0] = 0x63;
      try {
        for (int i = 0; i < 255; i++) {
            int x = powTab[255 - i];
            x |= x << 8;
            tab[powTab[i]] = (byte) (x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
        }
      } catch (Exception e) { }
      int[] yay = new int[256];
      int[] yayShift1 = new int[256];
      int[] yayShift2 = new int[256];
      int[] yayShift3 = new int[256];
      for (int i = 0; i < yay.length; i++) {
          int x = tab[i] & 0xff;
          int x2 = x << 1 ^ (x >>> 7) * 0x11b;
          yay[i] = (x ^ x2) << 24 | x << 16 | x << 8 | x2;
          yay[i] &= 0xffffffff;
          yayShift1[i] = yay[i] << 8 | yay[i] >>> (32-8);
          yayShift2[i] = yay[i] << 16 | yay[i] >>> (32-16);
          yayShift3[i] = yay[i] << 24 | yay[i] >>> (32-24);
      }
      int[] rcon = new int[30];
      int rcon_ = 1;
      for (int i = 0; i < rcon.length; i++) {
          rcon[i] = rcon_;
          rcon_ = (rcon_ << 1) ^ (rcon_ >>> 7) * 0x11b;
      }
      byte[] server = new byte[16];
      try {
        try {
          // copying from the empty array fails, so the fallback bytes below are used
          System.arraycopy(longToBytes(mixLong(constantSeed()) ^ ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L)), 0, server, 0, 8);
          server[16] = (byte) 0x84;
        } catch (Exception e) {
          server[8] = (byte) 0x00;
          server[9] = (byte) 0x00;
          server[10] = (byte) 0x00;
          server[11] = (byte) 0x00;
        }
      } finally {
        server[12] = (byte) 0x00;
        server[13] = (byte) 0x00;
        server[14] = (byte) 0x00;
        server[15] = (byte) 0x00;
      }
      int keySize = 4;
      int rounds = keySize + 6;
      byte[] keyBytesp = server;
      int[] keySchedule = new int[(rounds + 1) * 4];
      try {         
          for (int tOffset = 0, cOffset = 0; cOffset < 16;) {
              keySchedule[tOffset / 4 * 4 + tOffset % 4] = (keyBytesp[cOffset] & 0xff)
                  | ((keyBytesp[cOffset + 1] & 0xff) << 8) | ((keyBytesp[cOffset + 2] & 0xff) << 16)
                  | (keyBytesp[cOffset + 3]) << 24;
              cOffset += 4;
              tOffset++;
          }
          int tt = (rounds + 1) << 2;
          for (int i = keySize; i < tt; i++) {
              int temp = keySchedule[(i - 1) / 4 * 4 + (i - 1) % 4];
              if (i % keySize == 0) {
                  temp = subWord(tab,rotateRight(temp, 8)) ^ rcon[i / keySize - 1];
              } else if (keySize > 6  && i % keySize == 4) {
                  temp = subWord(tab, temp);
              }
              keySchedule[i / 4 * 4 + i % 4] = keySchedule[(i - keySize) / 4 * 4 + (i - keySize) % 4]
                      ^ temp;
          }
      } catch (Exception e) { }
      int[] KC = new int[]{0, 0, 0, 0};

      Object[] arrs = new Object[7];
      arrs[0] = tab;
      arrs[1] = yay;
      arrs[2] = yayShift1;
      arrs[3] = yayShift2;
      arrs[4] = yayShift3;
      arrs[5] = keySchedule;
      arrs[6] = KC;
      keys = arrs;
  }
  final static String decryptString(Object val) {
        if ( keys == null ) {
            initTables();  
        }
    // the key stream depends on the calling class and method
    StackTraceElement[] elms = Thread.currentThread().getStackTrace();
    StackTraceElement elm = elms[2];
    int hash = (elm.getClassName()+elm.getMethodName()).hashCode();
    int[] keySchedule = (int[]) keys[6];
    int key1 = hash ^ keySchedule[0];
    int key2 = hash ^ keySchedule[1];
    int key3 = hash ^ keySchedule[2];
    int key4 = hash ^ keySchedule[3];
    keySchedule = (int[]) keys[5];
    int[] yay = (int[]) keys[1];
    int[] yayShift1 = (int[]) keys[2];
    int[] yayShift2 = (int[]) keys[3];
    int[] yayShift3 = (int[]) keys[4];
    byte[] buf = (byte[]) keys[0];
    String str = (String) val;
    char[] chars = str.toCharArray();
    try {
          for (int n = 0, l = chars.length; n < l; n++) {
              if (n % 8 == 0) {
                  int a1 = 0, a2 = 0, a3 = 0, a4 = 0;
                  int c1 = key1 ^ keySchedule[0];
                  int c2 = key2 ^ keySchedule[1];
                  int c3 = key3 ^ keySchedule[2];
                  int c4 = key4 ^ keySchedule[3];
                  int k = 4;
                  for (; k < 36; k += 4) {
                      a1 = yay[c1 & 0xff] ^ yayShift1[(c2 >> 8) & 0xff] ^ yayShift2[(c3 >> 16) & 0xff]
                              ^ yayShift3[(c4 >>> 24) & 0xff] ^ keySchedule[k];
                      a2 = yay[c2 & 0xff] ^ yayShift1[(c3 >> 8) & 0xff] ^ yayShift2[(c4 >> 16) & 0xff]
                              ^ yayShift3[(c1 >>> 24) & 0xff] ^ keySchedule[k + 1];
                      a3 = yay[c3 & 0xff] ^ yayShift1[(c4 >> 8) & 0xff] ^ yayShift2[(c1 >> 16) & 0xff]
                              ^ yayShift3[(c2 >>> 24) & 0xff] ^ keySchedule[k + 2];
                      a4 = yay[c4 & 0xff] ^ yayShift1[(c1 >> 8) & 0xff] ^ yayShift2[(c2 >> 16) & 0xff]
                              ^ yayShift3[(c3 >>> 24) & 0xff] ^ keySchedule[k + 3];
                      k += 4;
                      c1 = yay[a1 & 0xff] ^ yayShift1[(a2 >> 8) & 0xff] ^ yayShift2[(a3 >> 16) & 0xff]
                              ^ yayShift3[(a4 >>> 24) & 0xff] ^ keySchedule[k];
                      c2 = yay[a2 & 0xff] ^ yayShift1[(a3 >> 8) & 0xff] ^ yayShift2[(a4 >> 16) & 0xff]
                              ^ yayShift3[(a1 >>> 24) & 0xff] ^ keySchedule[k + 1];
                      c3 = yay[a3 & 0xff] ^ yayShift1[(a4 >> 8) & 0xff] ^ yayShift2[(a1 >> 16) & 0xff]
                              ^ yayShift3[(a2 >>> 24) & 0xff] ^ keySchedule[k + 2];
                      c4 = yay[a4 & 0xff] ^ yayShift1[(a1 >> 8) & 0xff] ^ yayShift2[(a2 >> 16) & 0xff]
                              ^ yayShift3[(a3 >>> 24) & 0xff] ^ keySchedule[k + 3];
                  }
                  a1 = yay[c1 & 0xff] ^ yayShift1[(c2 >> 8) & 0xff] ^ yayShift2[(c3 >> 16) & 0xff]
                          ^ yayShift3[(c4 >>> 24) & 0xff] ^ keySchedule[k];
                  a2 = yay[c2 & 0xff] ^ yayShift1[(c3 >> 8) & 0xff] ^ yayShift2[(c4 >> 16) & 0xff]
                          ^ yayShift3[(c1 >>> 24) & 0xff] ^ keySchedule[k + 1];
                  a3 = yay[c3 & 0xff] ^ yayShift1[(c4 >> 8) & 0xff] ^ yayShift2[(c1 >> 16) & 0xff]
                          ^ yayShift3[(c2 >>> 24) & 0xff] ^ keySchedule[k + 2];
                  a4 = yay[c4 & 0xff] ^ yayShift1[(c1 >> 8) & 0xff] ^ yayShift2[(c2 >> 16) & 0xff]
                          ^ yayShift3[(c3 >>> 24) & 0xff] ^ keySchedule[k + 3];
                  k += 4;
                  int te1 = buf[a1 & 0xff] & 0xff;
                  int te2 = (buf[(a2 >> 8) & 0xff] & 0xff) << 8;
                  int te3 = (buf[(a3 >> 16) & 0xff] & 0xff) << 16;
                  int te4 = buf[(a4 >>> 24) & 0xff] << 24;
                  key1 = te1 ^ te2 ^ te3 ^ te4 ^ keySchedule[k + 0];
                  te1 = buf[a2 & 0xff] & 0xff;
                  te2 = (buf[(a3 >> 8) & 0xff] & 0xff) << 8;
                  te3 = (buf[(a4 >> 16) & 0xff] & 0xff) << 16;
                  te4 = buf[(a1 >>> 24) & 0xff] << 24;
                  key2 = te1 ^ te2 ^ te3 ^ te4 ^ keySchedule[k + 1];
                  te1 = buf[a3 & 0xff] & 0xff;
                  te2 = (buf[(a4 >> 8) & 0xff] & 0xff) << 8;
                  te3 = (buf[(a1 >> 16) & 0xff] & 0xff) << 16;
                  te4 = buf[(a2 >>> 24) & 0xff] << 24;
                  key3 = te1 ^ te2 ^ te3 ^ te4 ^ keySchedule[k + 2];
                  te1 = buf[a4 & 0xff] & 0xff;
                  te2 = (buf[(a1 >> 8) & 0xff] & 0xff) << 8;
                  te3 = (buf[(a2 >> 16) & 0xff] & 0xff) << 16;
                  te4 = buf[(a3 >>> 24) & 0xff] << 24;
                  key4 = te1 ^ te2 ^ te3 ^ te4 ^ keySchedule[k + 3];
              }
              switch (n % 8) {
                  case 0 : chars[n] ^= (key1 >> 16); break;
                  case 1 : chars[n] ^= (key1); break;
                  case 2 : chars[n] ^= (key2 >> 16); break;
                  case 3 : chars[n] ^= (key2); break;
                  case 4 : chars[n] ^= (key3 >> 16); break;
                  case 5 : chars[n] ^= (key3); break;
                  case 6 : chars[n] ^= (key4 >> 16); break;
                  case 7 : chars[n] ^= (key4); break;
              }
          }
    } catch (Exception e) {
    }
      return new String(chars);
    }
}
