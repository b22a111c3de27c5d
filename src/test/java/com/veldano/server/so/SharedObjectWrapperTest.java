/*
 * Builds a small scope tree, a global scope with an application scope whose context is a dynamic
 * proxy, and attaches a client connection to it. It then drives a SharedObjectWrapper through
 * connect, property writes, sends and close. Updates sent to the client are captured from its
 * channel instead of going to a network. The test checks that a second identical send within the
 * expiry time is dropped and that null values pass. Anything above the plugin's maximum message
 * size is neither sent nor stored, and a closed wrapper refuses to send.
 */
package com.veldano.server.so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.red5.server.CoreHandler;
import org.red5.server.api.IContext;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.scheduling.JDKSchedulingService;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.Scope;
import org.red5.server.so.SharedObjectService;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import com.veldano.util.SendSignature;

public class SharedObjectWrapperTest {

    /** A non-RTMP client as the host's shared object sees it: an RTMP connection whose channel 3 takes the SO updates. */
    static class Client extends RTMPConnection implements ISharedObjectCapableConnection {
        final List<IRTMPEvent> updates = new ArrayList<>();
        /**
         * Every getChannel call returns this channel, and its write records the event in updates
         * instead of encoding it, which lets the test see that a send reached the client.
         */
        final Channel soChannel = new Channel(this, 3) {
            @Override
            public void write(IRTMPEvent event) {
                updates.add(event);
            }
        };

        Client(Scope scope) {
            super("persistent");
            // The scope is assigned to the inherited field directly, placing the connection in the
            // application scope.
            this.scope = scope;
        }

        @Override public Channel getChannel(int id) { return soChannel; }
        /**
         * These overrides report success or do nothing, so no network or wrapper registry is
         * involved.
         */
        @Override public boolean addSharedObjectWrapper(SharedObjectWrapper wrapper) { return true; }
        @Override public SharedObjectWrapper getSharedObjectWrapper(String name) { return null; }
        @Override public SharedObjectWrapper removeSharedObjectWrapper(String name) { return null; }
        @Override public void writeMessage(String message) { }
        @Override public boolean addSendSignature(SendSignature signature) { return true; }
        @Override public void write(Packet out) { }
        @Override public void writeRaw(IoBuffer out) { }
        @Override protected void onInactive() { }
    }

    @Test
    public void nonRtmpConnectionUsesSharedObjectWithSizeCapAndResendGuard() throws Exception {
        // the host's SO update executor, run in place
        SharedObjectService.setScheduler(new ThreadPoolTaskScheduler() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        GlobalScope global = new GlobalScope();
        global.setName("default");
        global.setHandler(new CoreHandler());
        MultiThreadedApplicationAdapter adapter = new MultiThreadedApplicationAdapter();
        Scope app = new Scope(global, ScopeType.APPLICATION, "live", false);
        app.setHandler(adapter);
        JDKSchedulingService scheduling = new JDKSchedulingService();
        scheduling.afterPropertiesSet();
        // The proxy answers getClassLoader, and answers getBean with the scheduling service
        // whatever bean is asked for; other methods return false if they return boolean and null
        // otherwise.
        app.setContext((IContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IContext.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "getClassLoader": return getClass().getClassLoader();
                case "getBean": return scheduling;
                default: return m.getReturnType() == boolean.class ? false : null;
            }
        }));
        global.addChildScope(app);
        Client client = new Client(app);

        SharedObjectWrapper wrapper = SharedObjectWrapper.build(client, adapter, "chat");
        ISharedObject so = wrapper.connect();
        assertNotNull(so);
        // After connect the client is the shared object's only listener.
        assertEquals(1, wrapper.getListenerCount());
        wrapper.setProperty("topic", "news");
        assertEquals("news", so.getAttribute("topic"));
        // A send that goes out returns true, and the update has reached the client's channel.
        assertTrue(wrapper.send("say", Arrays.asList("hello")));
        assertFalse(client.updates.isEmpty());
        // the same call again within the expiry time is dropped
        assertFalse(wrapper.send("say", Arrays.asList("hello")));
        assertTrue(wrapper.send("say", Arrays.asList("bye")));
        // null values are measured, not refused
        assertTrue(wrapper.send("say", Arrays.asList("bye", null)));
        wrapper.setProperty("card", Collections.singletonMap("seen", null));
        assertEquals(Collections.singletonMap("seen", null), so.getAttribute("card"));
        // past the size cap: neither sent nor written
        String big = String.join("", Collections.nCopies(com.veldano.plugin.VeldaNoPlugin.getMaxSOMessageSize() + 1, "x"));
        assertFalse(wrapper.send("say", Arrays.asList(big)));
        wrapper.setProperty("topic", big);
        // The refused write leaves the earlier value news in place.
        assertEquals("news", so.getAttribute("topic"));

        wrapper.close();
        // Closing removes the shared-object scope named chat from the application scope, and later
        // sends return false.
        assertFalse(app.hasChildScope(ScopeType.SHARED_OBJECT, "chat"));
        assertFalse(wrapper.send("say", Arrays.asList("late")));
        try {
            // A null name must make build throw; any exception type passes.
            SharedObjectWrapper.build(client, adapter, null);
            fail("a wrapper needs a name");
        } catch (Exception expected) {
        }
    }
}
