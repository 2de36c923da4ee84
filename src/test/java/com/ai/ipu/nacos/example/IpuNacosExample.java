/*
 * A Spring Boot web app that serves as the tests' harness and as a runnable example. Scanning
 * com.ai.ipu.nacos loads the library's beans alongside a GET /hello endpoint. main publishes a
 * config, reads it back, registers the app and calls its own /hello through the registry.
 */
package com.ai.ipu.nacos.example;

import com.ai.ipu.nacos.INacosService;

import java.util.Collections;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example: a web app on a random port that picks up ipu-nacos, publishes and reads a config,
 * registers itself and calls its own endpoint through the registry.
 */
@SpringBootApplication(scanBasePackages = "com.ai.ipu.nacos")
@RestController
public class IpuNacosExample {

    @GetMapping("/hello")
    public String hello(@RequestParam String name) {
        // For name=ipu this returns "hello ipu", which RegistryTest's callService check expects.
        return "hello " + name;
    }

    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(IpuNacosExample.class)
            .properties("server.port=0", "ipu.nacos.register.client-ip=127.0.0.1").run(args);
    }

    public static void main(String[] args) throws Exception {
        // try-with-resources closes the context, and with it the web server, when main ends.
        try (ConfigurableApplicationContext context = start(args)) {
            INacosService nacos = context.getBean(INacosService.class);
            nacos.pushConfigToServer("ipu-nacos-example.xml", "DEFAULT_GROUP", "<config><greeting>hi</greeting></config>");
            System.out.println("config: " + nacos.pullFromServer("ipu-nacos-example.xml", "DEFAULT_GROUP", 3000));
            nacos.registerService(new String[] {"serviceName=ipu-nacos-example"});
            System.out.println("callService: " + nacos.callService("ipu-nacos-example", "/hello",
                Collections.singletonMap("name", "nacos")));
        }
    }
}
