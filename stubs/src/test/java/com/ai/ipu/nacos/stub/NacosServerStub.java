package com.ai.ipu.nacos.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for a Nacos 1.4 server, which no registry serves: an in-memory HTTP server on 127.0.0.1 that answers
 * what nacos-client 1.4.x asks under /nacos/v1 (configs with long-polling listeners, instances, beats, health).
 */
public class NacosServerStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, String> configs = new HashMap<>();

    private final Map<String, Map<String, Map<String, Object>>> services = new HashMap<>();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final HttpServer server;

    public NacosServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/nacos/v1/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = new NacosServerStub(Integer.parseInt(args[0])).getPort();
        System.out.println("Nacos stand-in listening on 127.0.0.1:" + port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = params(exchange);
            String route = exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath().substring("/nacos/v1/".length());
            String configKey = configKey(p.get("dataId"), p.get("group"), p.getOrDefault("tenant", ""));
            String service = p.getOrDefault("namespaceId", "") + "##" + p.get("serviceName");
            switch (route) {
                case "GET cs/configs":
                    String content;
                    synchronized (this) {
                        content = configs.get(configKey);
                    }
                    send(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
                    return;
                case "POST cs/configs":
                case "DELETE cs/configs":
                    synchronized (this) {
                        if (route.startsWith("POST")) {
                            configs.put(configKey, p.get("content"));
                        } else {
                            configs.remove(configKey);
                        }
                        notifyAll();
                    }
                    send(exchange, 200, "true");
                    return;
                case "POST cs/configs/listener":
                    send(exchange, 200, URLEncoder.encode(listen(exchange, p.get("Listening-Configs")), "UTF-8"));
                    return;
                case "POST ns/instance":
                    Map<String, Object> host = new LinkedHashMap<>();
                    host.put("ip", p.get("ip"));
                    host.put("port", Integer.parseInt(p.get("port")));
                    host.put("weight", Double.parseDouble(p.getOrDefault("weight", "1")));
                    host.put("healthy", Boolean.parseBoolean(p.getOrDefault("healthy", "true")));
                    host.put("enabled", Boolean.parseBoolean(p.getOrDefault("enable", "true")));
                    host.put("ephemeral", Boolean.parseBoolean(p.getOrDefault("ephemeral", "true")));
                    host.put("clusterName", p.get("clusterName"));
                    Object metadata = JSON.readValue(p.getOrDefault("metadata", "{}"), Map.class);
                    host.put("metadata", metadata == null ? new HashMap<>() : metadata);
                    host.put("serviceName", p.get("serviceName"));
                    host.put("instanceId", instanceId(p));
                    synchronized (this) {
                        hosts(service).put(instanceId(p), host);
                    }
                    send(exchange, 200, "ok");
                    return;
                case "DELETE ns/instance":
                    synchronized (this) {
                        hosts(service).remove(instanceId(p));
                    }
                    send(exchange, 200, "ok");
                    return;
                case "GET ns/instance/list":
                    String clusters = p.getOrDefault("clusters", "");
                    List<Object> hosts = new ArrayList<>();
                    synchronized (this) {
                        for (Map<String, Object> each : hosts(service).values()) {
                            if (clusters.isEmpty() || Arrays.asList(clusters.split(",")).contains(each.get("clusterName"))) {
                                hosts.add(each);
                            }
                        }
                    }
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("name", p.get("serviceName"));
                    info.put("clusters", clusters);
                    info.put("cacheMillis", 1000);
                    info.put("lastRefTime", System.currentTimeMillis());
                    info.put("hosts", hosts);
                    send(exchange, 200, JSON.writeValueAsString(info));
                    return;
                case "PUT ns/instance/beat":
                    boolean known;
                    synchronized (this) {
                        known = hosts(service).containsKey(instanceId(p));
                    }
                    send(exchange, 200, "{\"clientBeatInterval\":5000,\"code\":" + (known ? 10200 : 20404) + "}");
                    return;
                case "GET ns/operator/metrics":
                    send(exchange, 200, "{\"status\":\"UP\"}");
                    return;
                default:
                    send(exchange, 404, "no such api: " + route);
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    /** The changed keys of a listening request, held until a change or the client's long-polling timeout. */
    private synchronized String listen(HttpExchange exchange, String listening) throws InterruptedException {
        String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
        long deadline = System.currentTimeMillis() + (timeout == null ? 30000 : Long.parseLong(timeout));
        boolean hangUp = !"true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        StringBuilder changed = new StringBuilder();
        while (true) {
            for (String line : listening.split("\u0001")) {
                String[] words = line.split("\u0002", -1);
                if (words.length < 3) {
                    continue;
                }
                String tenant = words.length > 3 ? words[3] : "";
                String content = configs.get(configKey(words[0], words[1], tenant));
                if (!words[2].equals(content == null ? "" : DigestUtils.md5Hex(content))) {
                    changed.append(words[0]).append('\u0002').append(words[1])
                        .append(tenant.isEmpty() ? "" : "\u0002" + tenant).append('\u0001');
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (changed.length() > 0 || !hangUp || left <= 0) {
                return changed.toString();
            }
            wait(left);
        }
    }

    private static String configKey(String dataId, String group, String tenant) {
        return dataId + "\u0002" + group + "\u0002" + tenant;
    }

    /** The instances of a namespace's service, by instance id; called holding the lock. */
    private Map<String, Map<String, Object>> hosts(String service) {
        return services.computeIfAbsent(service, k -> new LinkedHashMap<>());
    }

    private static String instanceId(Map<String, String> p) {
        return p.get("ip") + "#" + p.get("port") + "#" + p.get("clusterName") + "#" + p.get("serviceName");
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String form = body.hasNext() ? body.next() : "";
        for (String query : new String[] {exchange.getRequestURI().getRawQuery(), form}) {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"),
                        URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
