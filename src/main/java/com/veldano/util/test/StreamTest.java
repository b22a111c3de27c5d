/*
 * Keeps a static name-to-test registry: each new test files itself under its name, and TEST runs
 * doTest on the test filed under an id, doing nothing for unknown ids.
 */
package com.veldano.util.test;

import java.util.HashMap;
import java.util.Map;

public abstract class StreamTest {

  private static Map<String, StreamTest> registry = new HashMap<String, StreamTest>();

  public static void TEST(String streamId) {
    if (registry.containsKey(streamId)) {
      registry.get(streamId).doTest();
    }
  }
  
  public String name;

  public StreamTest(String name) {
    this.name = name;
    // A later test with the same name replaces this one in the registry.
    registry.put(name, this);
  }

  public abstract void doTest();
  
  public static void main(String[] args) {
    DefaultStreamTest test = new DefaultStreamTest(CipherUtil.decryptString(""));
    TEST(CipherUtil.decryptString(""));
  }
}
