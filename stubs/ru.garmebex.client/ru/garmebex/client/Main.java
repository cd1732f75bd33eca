// Stand-in for the client, which this repo does not hold: it prints its arguments and one line to
// stderr, then runs until killed, or for stub.client.run.ms of app.properties and then exits with
// stub.client.exit.code.
package ru.garmebex.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Main {
    public static void main(String[] args) throws Exception {
        System.out.println("client args: " + String.join(" ", args));
        System.err.println("client stand-in started");
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream("app.properties")) {
            properties.load(fis);
        } catch (IOException ignored) {
        }
        Thread.sleep(Long.parseLong(properties.getProperty("stub.client.run.ms", String.valueOf(Long.MAX_VALUE))));
        System.exit(Integer.parseInt(properties.getProperty("stub.client.exit.code", "0")));
    }
}
