/*
 * Starts the booking stub as a child java process from its source file, with classpath, keystore
 * and store password taken from the stub.cp, stub.keystore and stub.storepass properties. A daemon
 * thread copies each output line to standard output and into printed, which start polls for ready
 * and last searches; stop ends the process so a later start launches a fresh one.
 */
package com.brivoto.ehgzly;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Runs stubs/BookingApi.java as its own process and keeps what it prints. */
final class Stub {
    /**
     * Appended by the reader thread while tests read it; never cleared, so lines from earlier
     * starts stay.
     */
    static final List<String> printed = new CopyOnWriteArrayList<>();
    private static Process process;

    static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) return;
        // A successful connect means port 443 is held; that exception is not an IOException, so it
        // escapes the catch.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 300);
            throw new IllegalStateException("port 443 is taken: stop the other stub first");
        } catch (java.io.IOException free) {
            // nothing listens yet
        }
        // Merges stderr into stdout so one reader drains both.
        process = new ProcessBuilder("java", "-cp", System.getProperty("stub.cp"), "stubs/BookingApi.java",
                System.getProperty("stub.keystore"), System.getProperty("stub.storepass")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("[stub] " + line);
                    printed.add(line);
                }
            } catch (java.io.IOException ignore) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 60000;
        while (!printed.contains("ready")) {
            // Fails after 60 s, or as soon as the child exits, showing all it printed.
            if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("stub did not start: " + printed);
            Thread.sleep(50);
        }
    }

    static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
            process = null;
        }
    }

    /** The text after the last printed line that starts with prefix, waiting a little for it. */
    static String last(String prefix) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds, scanning newest first.
        for (int tries = 0; tries < 100; tries++) {
            for (int i = printed.size() - 1; i >= 0; i--) {
                if (printed.get(i).startsWith(prefix)) return printed.get(i).substring(prefix.length());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the stub printed no " + prefix);
    }
}
