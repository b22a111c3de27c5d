/*
 * Holds two public static long values that any class can read or change.
 */
package com.veldano.util.test;

public class MathTest {

  public static long VAR_1;
  public static long VAR_2;

}
