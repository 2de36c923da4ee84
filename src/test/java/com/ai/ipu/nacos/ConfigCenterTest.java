/*
 * Tests the config-center side of IpuNacosServiceImpl against an in-memory NacosServerStub. All
 * tests share one Spring context started once for the class. The tests cover publishing, reading
 * and removing configs, listener add and remove error codes, XML syncing into IpuConfig, switching
 * to another server and back, and listener cleanup when a context closes. Because the server and
 * service are shared, each test uses its own dataIds. The switching test ends with resetService,
 * so later tests reach the settings' server again.
 */
package com.ai.ipu.nacos;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.nacos.entity.Server;
import com.ai.ipu.nacos.example.IpuNacosExample;
import com.ai.ipu.nacos.service.IpuNacosServiceImpl;
import com.ai.ipu.nacos.stub.NacosServerStub;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class ConfigCenterTest {

    private static NacosServerStub nacos;

    private static IpuNacosServiceImpl service;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server take a free port, which getPort reads back for the Spring
        // property.
        nacos = new NacosServerStub(0);
        // Setting only ipu.nacos.server-addr points both config and discovery at this server.
        service = IpuNacosExample.start("--ipu.nacos.server-addr=127.0.0.1:" + nacos.getPort())
            .getBean(IpuNacosServiceImpl.class);
    }

    /**
     * Queues each delivered content, so a test can wait for it with poll and a timeout.
     */
    private static Listener listener(BlockingQueue<String> received) {
        return new AbstractListener() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                received.add(configInfo);
            }
        };
    }

    /** parseIpuConfig of a class that takes a synced IPU config. */
    public static class IpuConfig {
        /**
         * Static, so calls made through an instance and calls made by class name write to the same
         * field; tests set it back to null between checks.
         */
        static Map<?, ?> parsed;

        /**
         * Returns source, which lets the test see what the service passes as that argument.
         */
        public static String parseIpuConfig(Map<?, ?> config, String source) {
            parsed = config;
            return source;
        }
    }

    @Test
    public void publishReadAndRemove() throws Exception {
        service.pushConfigToServer("published", "G", "v1");
        assertEquals("v1", service.pullFromServer("published", "G", 3000));
        assertTrue(service.removeConfigToServer("published", "G"));
        // After removal the read yields null rather than an error.
        assertNull(service.pullFromServer("published", "G", 3000));
    }

    @Test
    public void readOverHttpWithAndWithoutNamespace() throws Exception {
        service.pushConfigToServer("over-http", "DEFAULT_GROUP", "public");
        Properties properties = new Properties();
        properties.put("serverAddr", "127.0.0.1:" + nacos.getPort());
        properties.put("namespace", "ns2");
        // Published through a separate client in namespace ns2, so the same dataId holds different
        // content in two namespaces.
        NacosFactory.createConfigService(properties).publishConfig("over-http", "DEFAULT_GROUP", "in ns2");
        // A null namespace with an empty group reads the public copy; the second read goes to ns2
        // with a null group.
        assertEquals("public", service.pullFromNacos(null, "over-http", "", 3000));
        assertEquals("in ns2", service.pullFromNacos("ns2", "over-http", null, 3000));
    }

    @Test
    public void listenersReceivePublishesUntilRemoved() throws Exception {
        // a new ConfigService: nacos-client 1.4 watches a new listener only from the next long poll on
        service.resetService();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Listener listener = listener(received);
        service.addListener("watched", "G", listener);
        service.pushConfigToServer("watched", "G", "v1");
        assertEquals("v1", received.poll(10, SECONDS));
        // Adding a listener a second time for the same dataId and group fails with code 999999.
        assertEquals(999999, assertThrows(NacosException.class,
            () -> service.addListener("watched", "G", listener)).getErrCode());
        service.removeListener("watched", "G");
        service.pushConfigToServer("watched", "G", "v2");
        // Waits 2 seconds to show that v2 is no longer delivered after removal.
        assertNull(received.poll(2, SECONDS));
        // Removing when no listener is registered fails with code 999998.
        assertEquals(999998, assertThrows(NacosException.class,
            () -> service.removeListener("watched", "G")).getErrCode());

        // Returns the current content and registers the listener again, which then receives v3.
        assertEquals("v2", service.pullFromServerWithListener("watched", "G", 3000, listener));
        service.pushConfigToServer("watched", "G", "v3");
        assertEquals("v3", received.poll(10, SECONDS));
    }

    @Test
    public void xmlConfigReachesParseIpuConfig() throws Exception {
        // The spaces inside <name> are trimmed away, and nested elements become nested maps,
        // giving {name=demo, db={url=jdbc:x}}.
        service.pushConfigToServer("ipu-config.xml", "G", "<ipu><name> demo </name><db><url>jdbc:x</url></db></ipu>");
        assertTrue(service.pullFromServerAndSyncIpuConfig("ipu-config.xml", "G", 3000, new IpuConfig()));
        assertEquals("{name=demo, db={url=jdbc:x}}", IpuConfig.parsed.toString());
        IpuConfig.parsed = null;
        assertTrue(service.pullFromServerAndSyncIpuConfig("ipu-config.xml", "G", 3000, IpuConfig.class.getName()));
        assertEquals("{name=demo, db={url=jdbc:x}}", IpuConfig.parsed.toString());
        // syncIpuConfig returns what parseIpuConfig returns, which here is its source argument
        // "nacos".
        assertEquals("nacos", service.syncIpuConfig("<ipu><a>1</a></ipu>", IpuConfig.class.getName()));
        assertEquals("{a=1}", IpuConfig.parsed.toString());
        assertTrue(service.pullFromServerWithListenerAndSyncIpuConfig("ipu-config.xml", "G", 3000,
            listener(new LinkedBlockingQueue<>()), new IpuConfig()));
        assertEquals("{name=demo, db={url=jdbc:x}}", IpuConfig.parsed.toString());

        // A null target, whether an object or a class name, yields false, and syncIpuConfig yields
        // null, with no exception.
        assertFalse(service.pullFromServerAndSyncIpuConfig("ipu-config.xml", "G", 3000, (Object) null));
        assertFalse(service.pullFromServerAndSyncIpuConfig("ipu-config.xml", "G", 3000, (String) null));
        assertNull(service.syncIpuConfig("<ipu/>", null));
    }

    @Test
    public void switchedConfigServerTakesCallsAndListenersUntilReset() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Published on the settings' server before the switch, to show that the switch hides it.
        service.pushConfigToServer("kept-on-settings-server", "G", "on the settings' server");
        // This listener is added on the first server, before the switch.
        service.addListener("switched", "G", listener(received));

        Server server = new Server();
        server.setServerAddr("127.0.0.1:" + new NacosServerStub(0).getPort());
        // true carries the existing listeners over, so the listener added above receives content
        // pushed to the new server.
        service.registerDefineConfigServer(server, true);
        // The new server holds no copy of the first server's config.
        assertNull(service.pullFromServer("kept-on-settings-server", "G", 3000));
        service.pushConfigToServer("switched", "G", "on the new server");
        assertEquals("on the new server", received.poll(10, SECONDS));

        // resetService goes back to the server from the settings, where the earlier config is
        // still held.
        service.resetService();
        assertEquals("on the settings' server", service.pullFromServer("kept-on-settings-server", "G", 3000));
    }

    @Test
    public void closingTheContextCleansTheListeners() throws Exception {
        // a server of its own: nacos-spring shares, and on close shuts down, the clients of equal settings
        ConfigurableApplicationContext context =
            IpuNacosExample.start("--ipu.nacos.server-addr=127.0.0.1:" + new NacosServerStub(0).getPort());
        // This context has its own server, so closing it does not disturb the shared service.
        IpuNacosServiceImpl closed = context.getBean(IpuNacosServiceImpl.class);
        closed.addListener("closed", "G", listener(new LinkedBlockingQueue<>()));
        context.close();
        // After close the listener is gone, so removing it fails with code 999998.
        assertEquals(999998, assertThrows(NacosException.class,
            () -> closed.removeListener("closed", "G")).getErrCode());
    }
}
