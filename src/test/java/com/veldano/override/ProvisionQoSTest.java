/*
 * Uses the shared ProvisionResolverService singleton. Inserted provisions resolve by context path
 * and stream name, in both strict and non-strict modeling, and strict modeling gives null for
 * unknown names. With "_" as the separator, an unknown name splits into a base stream and a
 * quality level, and every variant keeps the base stream's guid. QoSSecurityHandler, given an RTSP
 * connection as the current connection, allows publishing and playback. It applies a provisioned
 * traffic class only when that value is usable. reset clears the singleton's provisions, turns
 * strict modeling off and clears the thread's connection, so no test sees another's state.
 */
package com.veldano.override;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;

import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.Restrictions;
import com.veldano.override.internal.ProvisionResolverService;
import com.veldano.server.stream.rtsp.IRTSPConnection;

public class ProvisionQoSTest {

    /**
     * There is one instance, shared by all tests in the JVM, hence the reset after each test.
     */
    private final ProvisionResolverService prs = ProvisionResolverService.INSTANCE;

    @After
    public void reset() {
        ProvisionResolverService.ProvisionClear();
        prs.setStrictModeling(false);
        Red5.setConnectionLocal(null);
    }

    private static Provision provision(String name, int level, Map<String, Object> params) {
        // All provisions here share context "/live" and the same restrictions; only the name,
        // level and parameters vary.
        return Provision.build("/live", name, level, Restrictions.build(false, new String[0]), params);
    }

    @Test
    public void insertedProvisionResolvesByContextAndName() {
        Provision cam = provision("cam", 2, null);
        ProvisionResolverService.insert(cam);
        assertSame(cam, prs.resolveProvision("/live", "cam"));
        prs.setStrictModeling(true);
        // Strict modeling still finds a provision that was inserted.
        assertSame(cam, prs.resolveProvision("/live", "cam"));
        // Outside strict mode an unknown name would yield a variant, as the next test shows. Here
        // the result is null.
        assertNull(prs.resolveProvision("/live", "other"));
    }

    @Test
    public void unknownVariantResolvesToBaseStreamAndLevelFromName() {
        // The current separator is saved and restored in finally, since the singleton outlives
        // this test.
        String split = prs.getSpliteration();
        prs.setSpliteration("_");
        try {
            // Nothing was inserted for "cam_3", yet it resolves: the text before "_" gives "cam",
            // and the suffix 3 gives the level.
            Provision variant = prs.resolveProvision("/live", "cam_3");
            assertEquals("cam", variant.getStreamName());
            assertEquals(3, variant.getQualityLevel());
            // all variants share the base stream's guid (what RTSPSideStream matches on)
            assertEquals(prs.resolveProvision("/live", "cam_1").getGuid(), variant.getGuid());
            // A suffix that is not a number, like "x", gives level 0.
            assertEquals(0, prs.resolveProvision("/live", "cam_x").getQualityLevel());
        } finally {
            prs.setSpliteration(split);
        }
    }

    @Test
    public void qosAllowsAndAppliesProvisionedTrafficClass() {
        // the parameter's name is a hidden string: use what the helper yields in this build
        String key = StringCipher.decrypt("");
        // Under that key, cam gets 46, big gets 300, and plain has no value at all.
        Map<String, Object> params = new HashMap<>();
        params.put(key, 46);
        ProvisionResolverService.insert(provision("cam", 0, params));
        Map<String, Object> bad = new HashMap<>();
        // 300 is beyond the 0 to 255 that a traffic class byte can hold.
        bad.put(key, 300);
        ProvisionResolverService.insert(provision("big", 0, bad));
        ProvisionResolverService.insert(provision("plain", 0, new HashMap<>()));

        List<Integer> applied = new ArrayList<>();
        // This proxy scope answers only the context path and the class loader; every other method
        // returns null.
        IScope scope = (IScope) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IScope.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "getContextPath": return "/live";
                case "getClassLoader": return getClass().getClassLoader();
                default: return null;
            }
        });
        // The proxy implements both IConnection and IRTSPConnection, so the handler can treat it
        // as an RTSP connection. Each applyQoS value is recorded in applied.
        IConnection conn = (IConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConnection.class, IRTSPConnection.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "getScope": return scope;
                case "applyQoS": applied.add((Integer) a[0]); return null;
                default: return null;
            }
        });
        // The handler finds the connection through Red5's thread-local.
        Red5.setConnectionLocal(conn);
        QoSSecurityHandler qos = new QoSSecurityHandler();
        assertTrue(qos.isPublishAllowed(scope, "cam", "live"));
        // The arguments are start 0, length -1 and flushPlaylist true, in the order Red5's
        // playback check takes them.
        assertTrue(qos.isPlaybackAllowed(scope, "big", 0, -1, true));
        assertTrue(qos.isPlaybackAllowed(scope, "plain", 0, -1, true));
        // All three streams are allowed, but only cam's 46 is applied: big's 300 and plain's
        // missing value lead to no applyQoS call.
        assertEquals(List.of(46), applied);
    }
}
