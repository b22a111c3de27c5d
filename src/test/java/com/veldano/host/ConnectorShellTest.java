/*
 * Starts one host for the class, with ReadyPlugin as the only plug-in. Connect2 must then publish
 * in the live scope: the returned stream becomes the broadcast scope's client stream, and the
 * provider service finds a live input for it. Once a publish-security hook that refuses everything
 * is registered, Connect2 must return null and leave no broadcast scope behind. The hook is then
 * removed so the shared host is left as it was.
 */
package com.veldano.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.stream.IProviderService;

import com.veldano.override.ProStream;
import com.veldano.restreamer.ConnectorShell;

/**
 * ConnectorShell.Connect2 in the host example's "live" scope: a published stream with no client behind it.
 */
public class ConnectorShellTest {

    static HostStart host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new HostStart();
        host.start(Collections.singletonList(ProStreamTest.ReadyPlugin.class.getName()));
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Test
    public void publishesAStreamPlayersFindUnlessPublishingIsRefused() {
        IScope live = host.app.getScope();
        ProStream stream = ConnectorShell.Connect2(live, "camera1");
        assertNotNull(stream);
        assertSame(stream, live.getBroadcastScope("camera1").getClientBroadcastStream());
        IProviderService providers = (IProviderService) live.getContext().getBean("providerService");
        // The last argument is false, so this only looks up an existing input and creates none. A
        // non-null result therefore shows that Connect2 registered the stream with the provider
        // service.
        assertNotNull(providers.getLiveProviderInput(live, "camera1", false));

        // This refuses every publish, whatever the scope, name or mode.
        IStreamPublishSecurity refuse = (scope, name, mode) -> false;
        host.app.registerStreamPublishSecurity(refuse);
        try {
            assertNull(ConnectorShell.Connect2(live, "camera2"));
            assertNull(live.getBroadcastScope("camera2"));
        } finally {
            // The hook is removed in finally so that a failed assertion cannot leave the shared
            // host refusing publishes.
            host.app.getStreamPublishSecurity().remove(refuse);
        }
    }
}
