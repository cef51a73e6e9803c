package com.welmenix.confluence.plugin.rest.client;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Creates the connection pools of HttpUtil. Every call returns a new manager, because HttpUtil
 * rebuilds its clients (and pools) after the pool configuration changed. Pool sizes are set by
 * the caller.
 */
public class HttpPoolManager {

    private HttpPoolManager() {
        throw new IllegalStateException("Utility class");
    }

    /* Accepts every server certificate; used only by the pool that skips SSL checks */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] aChain, String sAuthType) {
            // trust all
        }

        @Override
        public void checkServerTrusted(X509Certificate[] aChain, String sAuthType) {
            // trust all
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * Pool with the standard socket factories: plain http, and https with the system's SSL
     * settings (trust store, protocols) and hostname verification.
     */
    public static PoolingHttpClientConnectionManager getDefaultSimpleConnectionPool() {
        Registry<ConnectionSocketFactory> aRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSystemSocketFactory())
                .build();
        return new PoolingHttpClientConnectionManager(aRegistry);
    }

    /**
     * Pool for http and https that trusts every certificate and skips hostname verification.
     */
    public static PoolingHttpClientConnectionManager getDefaultSkipSslConnectionPool()
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext aSslContext = SSLContext.getInstance("TLS");
        aSslContext.init(null, new TrustManager[] { TRUST_ALL }, null);
        Registry<ConnectionSocketFactory> aRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(aSslContext, NoopHostnameVerifier.INSTANCE))
                .build();
        return new PoolingHttpClientConnectionManager(aRegistry);
    }
}
