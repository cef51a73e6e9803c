/*
 * Checks the pool factories of HttpPoolManager. Each call must return a new manager, and the
 * skip-SSL pool must connect over http and https but no other scheme. Scheme support is probed by
 * connecting to a port nothing listens on. A registered scheme gets as far as TCP and is refused;
 * an unregistered one fails before that.
 */
package com.welmenix.confluence.plugin.rest.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpHost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.jupiter.api.Test;

class HttpPoolManagerTest {

    /** The scheme's connection to a closed port fails: ConnectException if registered, UnsupportedSchemeException if not. */
    private static IOException connectToClosedPort(PoolingHttpClientConnectionManager aManager, String sScheme) throws Exception {
        // Binding port 0 picks a free port; closing the socket leaves nothing listening on it.
        int nPort;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            nPort = aSocket.getLocalPort();
        }
        HttpRoute aRoute = new HttpRoute(new HttpHost("127.0.0.1", nPort, sScheme));
        // Leases a connection for the route, waiting at most 5 seconds.
        HttpClientConnection aConnection = aManager.requestConnection(aRoute, null).get(5, TimeUnit.SECONDS);
        // Connects with a 2000 ms timeout. https also fails with ConnectException, because TCP is
        // refused before any TLS handshake.
        return assertThrows(IOException.class, () -> aManager.connect(aConnection, aRoute, 2000, HttpClientContext.create()));
    }

    @Test
    void everyCallGivesNewPool() throws Exception {
        // Two calls must never hand out the same manager.
        assertNotSame(HttpPoolManager.getDefaultSimpleConnectionPool(), HttpPoolManager.getDefaultSimpleConnectionPool());
        assertNotSame(HttpPoolManager.getDefaultSkipSslConnectionPool(), HttpPoolManager.getDefaultSkipSslConnectionPool());
    }

    @Test
    void skipSslPoolRegistersHttpAndHttps() throws Exception {
        PoolingHttpClientConnectionManager aManager = HttpPoolManager.getDefaultSkipSslConnectionPool();
        assertInstanceOf(ConnectException.class, connectToClosedPort(aManager, "http"));
        assertInstanceOf(ConnectException.class, connectToClosedPort(aManager, "https"));
        // No socket factory is registered for ftp, so the lookup fails first.
        assertInstanceOf(UnsupportedSchemeException.class, connectToClosedPort(aManager, "ftp"));
        // Releases the pool's resources.
        aManager.shutdown();
    }
}
