/*
 * Tests the registry side of INacosService against two NacosServerStub servers. The server called
 * nacos is named in the Spring settings, and the one called other is reached only by passing its
 * address. Server state is read through a separate NamingService for each address, not through the
 * service under test. The tests cover registering and deregistering on both servers, registering
 * from key=value items, default values and the precedence of address properties, lookup, switching
 * the registry, and callService.
 */
package com.ai.ipu.nacos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.example.IpuNacosExample;
import com.ai.ipu.nacos.stub.NacosServerStub;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

public class RegistryTest {

    private static String nacos;

    private static String other;

    /**
     * One naming client per server address, made once in start and used only to read instances
     * back.
     */
    private static final Map<String, NamingService> NAMINGS = new HashMap<>();

    private static ConfigurableApplicationContext context;

    private static INacosService service;

    @BeforeClass
    public static void start() throws Exception {
        nacos = "127.0.0.1:" + new NacosServerStub(0).getPort();
        other = "127.0.0.1:" + new NacosServerStub(0).getPort();
        for (String serverAddr : new String[] {nacos, other}) {
            NAMINGS.put(serverAddr, NacosFactory.createNamingService(serverAddr));
        }
        context = IpuNacosExample.start("--ipu.nacos.server-addr=" + nacos);
        service = context.getBean(INacosService.class);
    }

    /** The instances the server holds now, asked of it directly. */
    private static List<Instance> instances(String serverAddr, String serviceName) throws Exception {
        // false means no subscription, so each call asks the server instead of a cached
        // subscription, and a deregistration is seen.
        return NAMINGS.get(serverAddr).getAllInstances(serviceName, false);
    }

    private static NacosService nacosService(String name, int port, String serverAddr) {
        NacosService nacosService = new NacosService();
        nacosService.setServiceName(name);
        nacosService.setClientIp("127.0.0.1");
        nacosService.setClientPort(port);
        nacosService.setClusterName("DEFAULT");
        nacosService.setServiceWeight(1);
        // The NacosService's DiscoveryServer exists from construction, so the target registry is
        // picked just by setting its address.
        nacosService.getDiscoveryServer().setServerAddr(serverAddr);
        return nacosService;
    }

    /** Fails while a naming client made since {@code before} still runs: its push receiver thread lives on. */
    private static void assertNamingClientsShutDown(Set<Thread> before) throws InterruptedException {
        // Compares against a snapshot of threads; any push receiver thread started since then must
        // end within 1000 ms of the join.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().equals("com.alibaba.nacos.naming.push.receiver")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    private static int localServerPort() {
        // Spring Boot sets local.server.port once the web server has taken the random port
        // requested by server.port=0.
        return Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
    }

    @Test
    public void registerAndDeregisterOnTheSettingsAndAnotherServer() throws Exception {
        for (String serverAddr : new String[] {nacos, other}) {
            NacosService nacosService = nacosService("registered", 9005, serverAddr);
            // the registering client's first heartbeat comes 0.5 s after it registers
            nacosService.setMetadata(Collections.singletonMap("preserved.heart.beat.interval", "500"));
            service.registerService(nacosService);
            assertEquals(9005, instances(serverAddr, "registered").get(0).getPort());
            service.deRegisterService(nacosService);
            // Waits 1000 ms, past the 500 interval set above, before checking that the instance is
            // gone.
            Thread.sleep(1000);
            assertTrue(instances(serverAddr, "registered").isEmpty());
        }
    }

    @Test
    public void registerFromKeyValueItems() throws Exception {
        service.registerService(new String[] {"serviceName=from-items", "clientPort=9006", "clusterName=C6", "",
            "serverAddr=" + other, "metadata=k1:v1:k2:v2"});
        Instance instance = instances(other, "from-items").get(0);
        assertEquals("127.0.0.1:9006", instance.toInetAddr());
        assertEquals("C6", instance.getClusterName());
        // TreeMap sorts the keys, so the string does not depend on the metadata map's order.
        assertEquals("{k1=v1, k2=v2}", new TreeMap<>(instance.getMetadata()).toString());
    }

    @Test
    public void defaultsComeFromTheSettingsAndServerAddressProperties() throws Exception {
        NacosService defaults = service.getDefaultRegisterService();
        // The configured port is 0, so the default port is the web server's actual port.
        assertEquals(localServerPort(), defaults.getClientPort());
        assertEquals("127.0.0.1", defaults.getClientIp());
        assertEquals("DEFAULT", defaults.getClusterName());
        assertEquals("DEFAULT_GROUP", defaults.getGroupName());
        assertEquals(nacos, service.getDefaultRegisterServer().getServerAddr());

        Map<String, Object> addresses = new HashMap<>();
        // Empty, so the other address keys are consulted.
        addresses.put("ipu.nacos.server-addr", "");
        addresses.put("nacos.discovery.server-addr", "a:1");
        addresses.put("spring.cloud.nacos.server-addr", "b:1");
        addresses.put("spring.cloud.nacos.discovery.server-addr", "c:1");
        MutablePropertySources sources = context.getEnvironment().getPropertySources();
        // addFirst gives these values priority over the command-line arguments.
        sources.addFirst(new MapPropertySource("addresses", addresses));
        try {
            // Each key wins while it is non-empty and is then emptied, so the next one is tried:
            // a:1, then b:1, then c:1. With all of them empty, the address falls back to the one
            // resolved at startup.
            for (String key : new String[] {"nacos.discovery.server-addr", "spring.cloud.nacos.server-addr",
                "spring.cloud.nacos.discovery.server-addr"}) {
                assertEquals(addresses.get(key), service.getDefaultRegisterService().getDiscoveryServer().getServerAddr());
                addresses.put(key, "");
            }
            assertEquals(nacos, service.getDefaultRegisterService().getDiscoveryServer().getServerAddr());
        } finally {
            // Removed in finally, so later tests see the original settings even if an assertion
            // fails.
            sources.remove("addresses");
        }
    }

    @Test
    public void lookupGivesTheServiceRegisteredHereElseTheServersInstances() throws Exception {
        NacosService registered = nacosService("looked-up", 9008, nacos);
        service.registerService(registered);
        // For a service registered through this service, lookup returns the very object that was
        // registered.
        assertSame(registered, service.getRegisterService("looked-up", nacos).get(0));

        // Registered directly on other, so the service can find it only by asking that server.
        NAMINGS.get(other).registerInstance("looked-up", "127.0.0.1", 9108);
        // Snapshot taken just before the lookup, so the check below covers only naming clients
        // that the lookup creates.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        NacosService found = service.getRegisterService("looked-up", other).get(0);
        assertEquals(9108, found.getClientPort());
        // The found instance carries the address of the server it was found on.
        assertEquals(other, found.getDiscoveryServer().getServerAddr());
        assertNamingClientsShutDown(threads);
    }

    @Test
    public void switchedRegistryGetsTheServicesRegisteredHere() throws Exception {
        service.registerService(nacosService("moved", 9010, nacos));
        DiscoveryServer server = new DiscoveryServer();
        server.setServerAddr(other);
        // true registers the services registered here on the new server as well, so moved appears
        // on other.
        service.registerDefineDiscoveryServer(server, true);
        try {
            assertEquals(9010, instances(other, "moved").get(0).getPort());
        } finally {
            // Switches back to the settings' server without carrying services over, so later tests
            // start from the settings.
            service.registerDefineDiscoveryServer(service.getDefaultRegisterServer(), false);
        }
    }

    @Test
    public void callServiceAnswersFromTheRegisteredEndpoint() throws Exception {
        // Only a name is given; the IP comes from the settings and the port is the web server's,
        // so the call reaches this app's /hello.
        service.registerService(new String[] {"serviceName=hello"});
        assertEquals("hello ipu", service.callService("hello", "/hello", Collections.singletonMap("name", "ipu")));
        // An unknown service yields a message string rather than an exception.
        assertEquals("service unknown not found.", service.callService("unknown", "/hello", Collections.emptyMap()));
    }
}
