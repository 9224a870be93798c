package com.talvito.news.newzealand;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the tests with httpclient's own org.apache.http classes in place of android-all's stubs,
 * and holds what the tests share: a server on 127.0.0.1 and waiting for background work.
 */
public class NewsTestRunner extends RobolectricTestRunner {

    public NewsTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Loads org.apache.http from the test classpath as is. Robolectric does not instrument it,
        // so httpclient's real classes replace the android-all stubs.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }

    /** Serves each path's body (content type from its start) on 127.0.0.1; returns the base URL. */
    public static String serve(final Map<String, String> bodies) throws Exception {
        // Port 0 takes any free port, and the returned URL carries it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            if (body != null && body.startsWith("[")) {
                exchange.getResponseHeaders().add("RoidFeed-TopNews", "1");
            }
            exchange.getResponseHeaders().add("Content-Type",
                    body != null && body.startsWith("<?xml") ? "text/xml" : "text/html; charset=UTF-8");
            // A length of -1 sends no body. An unknown path gets a 404 with an empty body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs pending main-looper work before each check, since results are posted there.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
