/*
 * A StreamTest whose doTest does nothing; constructing it still registers it by name.
 */
package com.veldano.util.test;

final class DefaultStreamTest extends StreamTest {
  
  DefaultStreamTest(String name) {
    super(name);
  }

  @Override
  public void doTest() {}

}
