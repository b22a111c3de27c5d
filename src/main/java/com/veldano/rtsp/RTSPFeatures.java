/*
 * Lists the RTSP method names, each label matching its wire spelling.
 */
package com.veldano.rtsp;

/**
 * List of features that we support
 * 
 * 
 */
public enum RTSPFeatures {
    
    NONE("None"), ANNOUNCE("ANNOUNCE"), DESCRIBE("DESCRIBE"), GET_PARAMETER("GET_PARAMETER"), OPTIONS("OPTIONS"), PAUSE("PAUSE"), PLAY("PLAY"), RECORD("RECORD"), REDIRECT("REDIRECT"), SET_PARAMTER("SET_PARAMETER"), SETUP("SETUP"), TEARDOWN("TEARDOWN");
    private String label;

    private RTSPFeatures(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }

    /**
     * The match is exact and case-sensitive against labels, not constant names: "SET_PARAMETER"
     * and "None" are found, "play" is not.
     */
    public static boolean contains(String value) {
        for (RTSPFeatures t : RTSPFeatures.values()) {
            if (t.toString().equals(value))
                return true;
        }
        return false;
    }

}
