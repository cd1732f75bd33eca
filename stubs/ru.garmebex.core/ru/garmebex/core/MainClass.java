// Stand-in for the application server, which this repo does not hold: it prints its arguments,
// answers a one-shot command by printing it, or else holds the port rmi.port.service of
// app.properties on 127.0.0.1 until killed, or for stub.server.run.ms and then exits with
// stub.server.exit.code.
package ru.garmebex.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Set;

public class MainClass {
    private static final Set<String> ONE_SHOT_COMMANDS =
            Set.of("--stop", "--executeapp", "--executeappfile", "--executecode", "--executecontext");

    public static void main(String[] args) throws Exception {
        System.out.println("server args: " + String.join(" ", args));
        for (String arg : args) {
            String[] nameValue = arg.split("=", 2);
            if (ONE_SHOT_COMMANDS.contains(nameValue[0].toLowerCase())) {
                System.out.println("server command " + nameValue[0] + " value " + (nameValue.length > 1 ? nameValue[1] : ""));
                return;
            }
        }
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream("app.properties")) {
            properties.load(fis);
        } catch (IOException ignored) {
        }
        int port = Integer.parseInt(properties.getProperty("rmi.port.service", "40002"));
        try (ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread.sleep(Long.parseLong(properties.getProperty("stub.server.run.ms", String.valueOf(Long.MAX_VALUE))));
        }
        System.exit(Integer.parseInt(properties.getProperty("stub.server.exit.code", "0")));
    }
}
