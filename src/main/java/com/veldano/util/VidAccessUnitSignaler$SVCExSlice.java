/*
 * Plain holder with the same twelve fields as VidAccessUnitSignaler$SVCPrefix, without its
 * isBaseLayer check or toString.
 */
package com.veldano.util;

public final class VidAccessUnitSignaler$SVCExSlice {
    public boolean d;
    public int did;
    public boolean isIdr;
    public boolean n;
    public int nri;
    public int naluType;
    public boolean o;
    public int prid;
    public int qid;
    public int rr;
    public int tid;
    public boolean u;
}
