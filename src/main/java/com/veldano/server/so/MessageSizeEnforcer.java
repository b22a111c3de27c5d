/*
 * Vetoes shared-object writes and sends whose approximate text size exceeds a configured limit,
 * and allows creation, connection and deletion unconditionally. Size is counted in characters of
 * String.valueOf forms, not bytes, and is checked after each added part, so a call is refused as
 * soon as the running total passes the limit.
 */
package com.veldano.server.so;

import com.veldano.server.StringDecryptor;
import com.veldano.plugin.VeldaNoPlugin;

import java.util.List;
import java.util.Map;

import org.red5.server.api.scope.IScope;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectSecurity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSizeEnforcer implements ISharedObjectSecurity {

    private static Logger log = LoggerFactory.getLogger(MessageSizeEnforcer.class);

    /**
     * Read from the plugin once, when this class is initialized; later changes to that setting are
     * not seen here.
     */
    private static final int maxMessageSize = VeldaNoPlugin.getMaxSOMessageSize();

    @Override
    public boolean isCreationAllowed(IScope iScope, String s, boolean b) {
        return true;
    }

    @Override
    public boolean isConnectionAllowed(ISharedObject iSharedObject) {
        return true;
    }

    @Override
    public boolean isWriteAllowed(ISharedObject iSharedObject, String key, Object value) {
        int size = 0;
        // For a map value, each entry adds its key length plus its value's string length, and the
        // key argument is not counted. For example, with a limit of 10, entries "ab"->"cdef" (6)
        // and "x"->"yzw" (4) total 10 and pass, while one more character is refused.
        if(value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                size += entry.getKey().length() + String.valueOf(entry.getValue()).length();
                if (size > maxMessageSize) {
                    log.warn(StringDecryptor.decrypt(""), iSharedObject.getName(), size);
                    return false;
                }
            }
        } else {
            // For a non-map value, the key length plus String.valueOf(value) is counted. A null
            // value counts as the four characters of "null".
            if (key != null) {
                size += key.length();
            }
            size += String.valueOf(value).length();
            if (size > maxMessageSize) {
                log.warn(StringDecryptor.decrypt(""), iSharedObject.getName(), size);
                return false;
            }
        }
        return true;
    }

    public boolean isDeleteAllowed(ISharedObject iSharedObject, String s) {
        return true;
    }

    @Override
    public boolean isSendAllowed(ISharedObject iSharedObject, String handler, List<?> arguments) {
        int totalSize = 0;
        // Only the arguments are counted, not the handler name. An empty list totals 0 and passes,
        // and because the test is strictly greater-than, a total equal to the limit is allowed.
        for(Object oo : arguments) {
            totalSize += String.valueOf(oo).length();
            if(totalSize > maxMessageSize) {
                log.warn(StringDecryptor.decrypt(""), iSharedObject.getName(), totalSize);
                return false;
            }
        }
        return true;
    }

}
