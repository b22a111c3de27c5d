/*
 * Gates and emits debug-level diagnostics; the active flag is computed once at class load from the
 * logger's debug or trace level, so later level changes do not alter isActive().
 */
package com.veldano.plugin.diagnostics;

import com.veldano.plugin.VeldaNoPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Diagnostics {

    private static Logger logger = LoggerFactory.getLogger(Diagnostics.class);

    private static boolean active = logger.isDebugEnabled() || logger.isTraceEnabled();

    public static boolean isActive() {
        return active;
    }
    
    public static void logMemory() {
        logger.debug(MessageDecoder.decodeString(""), VeldaNoPlugin.ResourceCall().toString());
    }
}
