/*
 * HttpClientBuilder subclass created only through newInstance, adding one chained step that sizes
 * a pooling connection manager and installs it.
 */
package com.welmenix.confluence.plugin.rest.client;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpClientFactory extends HttpClientBuilder {
    private HttpClientFactory(){}

    public static HttpClientFactory newInstance(){
        return new HttpClientFactory();
    }

    public HttpClientFactory pool(PoolingHttpClientConnectionManager cm, int maxTotal, int defaultMaxPerRoute){
        cm.setMaxTotal(maxTotal);
        cm.setDefaultMaxPerRoute(defaultMaxPerRoute);
        // The cast holds because setConnectionManager returns this builder.
        return (HttpClientFactory) setConnectionManager(cm);
    }
}
