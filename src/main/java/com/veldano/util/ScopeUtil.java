/*
 * Resolves a folder path against a red5 scope by walking it one segment at a time from the given
 * scope, or from the root when the path begins with a marker string. Each segment is skipped,
 * moves up to the parent, or descends into a named child scope, which is created if absent. The
 * loop returns null when there is no parent to move to, when a child cannot be found or created,
 * or when the child is neither a room nor an application scope.
 */
package com.veldano.util;

import java.util.Arrays;
import java.util.Optional;

import org.red5.server.api.scope.IBasicScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scope util class
 *
 * 
 */
public class ScopeUtil {

    private static final Logger logger = LoggerFactory.getLogger(ScopeUtil.class);

    private static final String separator = NumberUtil$ParsableByteArray.decryptString("");

    /**
     * Initiates scope that may be redirected (for room) or created if needed.
     * 
     * @param scope - current red5 scope
     * @param folder - current folder
     * @return the resolved scope, or {@code null} if it cannot be resolved
     */
    public static final IScope resolveScope(IScope scope, String folder) {
        logger.debug(NumberUtil$ParsableByteArray.decryptString(""), scope.getName(), folder);
        // currentScope is the cursor each segment advances; the scope argument itself is left
        // unchanged.
        IScope currentScope = scope;
        if (folder.startsWith(NumberUtil$ParsableByteArray.decryptString(""))) {
            currentScope = ScopeUtils.findRoot(currentScope);
            // Drops the first character so the remaining path is read relative to the root.
            folder = folder.substring(1, folder.length());
        }

        if (folder.endsWith(NumberUtil$ParsableByteArray.decryptString(""))) {
            folder = folder.substring(0, folder.length() - 1);
        }

        logger.trace(NumberUtil$ParsableByteArray.decryptString(""), currentScope);

        // String.split treats its argument as a regular expression, not a literal separator.
        String[] treeFolders = folder.split(NumberUtil$ParsableByteArray.decryptString(""));
        if (logger.isTraceEnabled()) {
            logger.trace(NumberUtil$ParsableByteArray.decryptString(""), Arrays.toString(treeFolders));
        }
        for (String childFolder : treeFolders) {
            logger.trace(NumberUtil$ParsableByteArray.decryptString(""), childFolder);
            if (childFolder.equals(NumberUtil$ParsableByteArray.decryptString(""))) {
                continue;
            }

            if (childFolder.equals(NumberUtil$ParsableByteArray.decryptString(""))) {
                // Stepping above a scope with no parent fails the whole resolution.
                if (!currentScope.hasParent()) { // not found parent, no access to room
                    return null;
                }
                currentScope = currentScope.getParent();
                continue;
            }

            // Creation is only attempted when the child is absent, and a false result from either
            // call ends resolution.
            boolean childScopeFound = currentScope.hasChildScope(childFolder);
            if (!childScopeFound) {
                childScopeFound = currentScope.createChildScope(childFolder);
            }

            if (!childScopeFound) {
                logger.debug(NumberUtil$ParsableByteArray.decryptString(""), currentScope);
                return null;
            }

            // A room scope is preferred over an application scope; orElse evaluates the
            // application lookup eagerly, even when a room is found.
            IScope resolved = Optional.ofNullable((IScope) currentScope.getBasicScope(ScopeType.ROOM, childFolder))
                    .orElse((IScope) currentScope.getBasicScope(ScopeType.APPLICATION, childFolder));

            if (resolved == null) {
                Optional<IScope> maybeScope = Optional.ofNullable(currentScope.getScope(childFolder));
                if (maybeScope.isPresent()) {
                    IScope splitedSde = maybeScope.get();
                    // A child that is neither room nor application is removed from currentScope
                    // before null is returned.
                    currentScope.removeChildScope((IBasicScope) splitedSde);
                }
                return null;
            }
            currentScope = resolved;
            logger.trace(NumberUtil$ParsableByteArray.decryptString(""), currentScope);
        }

        return currentScope;
    }

}
