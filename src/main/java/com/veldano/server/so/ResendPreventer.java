/*
 * Refuses a shared-object send when an equal, still-unexpired signature built from the handler
 * name and arguments was already recorded by this instance, so identical sends within the expiry
 * window pass only once. The set is shared across every send this instance checks and tolerates
 * concurrent calls. All other operations are always allowed.
 */
package com.veldano.server.so;

import com.veldano.server.StringDecryptor;
import com.veldano.util.SendSignature;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.red5.server.api.scope.IScope;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectSecurity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResendPreventer implements ISharedObjectSecurity {

    private static Logger log = LoggerFactory.getLogger(ResendPreventer.class);

    private final CopyOnWriteArraySet<SendSignature> signatures = new CopyOnWriteArraySet<>();

    @Override
    public boolean isCreationAllowed(IScope iScope, String s, boolean b) {
        return true;
    }

    @Override
    public boolean isConnectionAllowed(ISharedObject iSharedObject) {
        return true;
    }

    @Override
    public boolean isWriteAllowed(ISharedObject iSharedObject, String s, Object o) {
        return true;
    }

    public boolean isDeleteAllowed(ISharedObject iSharedObject, String s) {
        return true;
    }

    @Override
    public boolean isSendAllowed(ISharedObject iSharedObject, String s, List<?> list) {
        // Duplicate detection depends entirely on how SendSignature defines equality for a handler
        // and argument list.
        final SendSignature signature = SendSignature.build(s, list);
        if(log.isDebugEnabled()) {
            log.debug(StringDecryptor.decrypt(""), iSharedObject.getName(), s, list, signature, signatures.contains(signature));
        }
        // Expired signatures are purged before the add, so a send whose earlier copy has expired
        // is accepted again. Checking remove's result limits the debug log to entries this call
        // actually removed.
        signatures.stream().filter(SendSignature.isExpired()).forEach(sig -> {
            if(signatures.remove(sig)) {
                log.debug(StringDecryptor.decrypt(""), sig);
            }
        });
        // add returns false while an equal signature is still present, and that false is the
        // rejection.
        return signatures.add(signature);
    }
}
