/*
 * Sends GET, POST and DELETE requests through two lazily built, pooled Apache HttpClient
 * instances: URLs starting with https go through getClient, all others through getUnsafeClient.
 * Each verb method logs headers with credential values masked, appends query parameters, builds
 * the request via methodInstanceMap and hands it to request or unsafeRequest. Those add headers
 * and timeouts and may refuse the call when the shared pool is near its threshold. Clients, the
 * connection manager cm and the default config are static and shared by all callers, and
 * setPoolConfig drops the clients so the next call rebuilds them with new sizes.
 */
package com.welmenix.confluence.plugin.rest.client;

import com.welmenix.confluence.plugin.config.AdoPluginConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class HttpUtil {

	private static final Logger LOG = LoggerFactory.getLogger(HttpUtil.class);
	/**
	 * Defaults before any setPoolConfig: 40 connections in total, 20 per route, and refusal once
	 * 25 are leased or pending.
	 */
	private static int poolMaxTotal = 40;
	private static int defaultMaxPerRoute = 20;
	private static int threshold = 25;
    /**
     * Timeouts in milliseconds: 60 s to connect, 180 s waiting for socket data, 90 s waiting for a
     * pooled connection.
     */
    private static final int CONNECT_TIMEOUT = 60000;
    private static final int SOCKET_TIMEOUT = 180000;
    private static final int CONNECTION_REQUEST_TIMEOUT = 90000;

	/**
	 * Volatile so the double-checked locking in the getters publishes fully built objects to other
	 * threads.
	 */
	private static volatile CloseableHttpClient client;
	private static volatile CloseableHttpClient unsafeClient;
	/**
	 * Each getter overwrites cm when it builds its client, so the threshold check reads the pool
	 * of whichever client was built last.
	 */
	private static volatile PoolingHttpClientConnectionManager cm;
    /**
     * Maps method names such as GET to the RequestBuilder factory for that verb; the verb methods
     * look up their own entry.
     */
    protected static Map<String, HttpMethodApi> methodInstanceMap = new HashMap<>();
	private static final String PROTOCOL_HTTPS = "https";
	/**
	 * Header whose value, like Authorization, is logged as *** instead of its content.
	 */
	private static final String HEADER_X_AXW_REST_TOKEN = "x-axw-rest-token";
	private static final String LOG_HEADER_STRING =  "[COIS] HEADER KEY: {}, VALUE: {}";
	private static final String LOG_PARAM_STRING = "[COIS] PARAM KEY: {}, VALUE: {}";
	private static final String LOG_URL_STRING =  "[COIS] METHOD: {} URL: {}";
	private static final String LOG_RESOLVED_URL_STRING = "[COIS] RESOLVED: {}";

	
	 static {
		methodInstanceMap.put(HttpGet.METHOD_NAME, RequestBuilder::get);
		methodInstanceMap.put(HttpPost.METHOD_NAME, RequestBuilder::post);
		methodInstanceMap.put(HttpHead.METHOD_NAME, RequestBuilder::head);
		methodInstanceMap.put(HttpPut.METHOD_NAME, RequestBuilder::put);
		methodInstanceMap.put(HttpDelete.METHOD_NAME, RequestBuilder::delete);
		methodInstanceMap.put(HttpTrace.METHOD_NAME, RequestBuilder::trace);
		methodInstanceMap.put(HttpOptions.METHOD_NAME, RequestBuilder::options);
	}

	private static volatile RequestConfig defaultReqConfig;

	public static CloseableHttpResponse get(String url, Map<String, String[]> params, Map<String, String> header,
											RequestConfig config, boolean skipThreshold) {
		LOG.debug(LOG_URL_STRING,HttpGet.METHOD_NAME, url);
		// The header map must not be null: it is read here, outside the try, so a null fails with
		// NullPointerException instead of HttpRuntimeException.
		for(Entry<String, String> entry: header.entrySet()) {
			if(!entry.getKey().equals(HttpHeaders.AUTHORIZATION) && !entry.getKey().equals(HEADER_X_AXW_REST_TOKEN)) {
				LOG.debug(LOG_HEADER_STRING, entry.getKey(), entry.getValue());
			}
			else {

				LOG.debug(LOG_HEADER_STRING, entry.getKey(), "***");
			}
		}
		try {
			// Every value is appended as &key=value with only the value URL-encoded; e.g. {a: [1,
			// x y]} turns base into base?&a=1&a=x+y, and several values for one key repeat the
			// key.
			if(!CollectionUtils.isEmpty(params)) {
                url = url + '?';
                for (Entry<String, String[]> entry : params.entrySet()) {
                    for (String value : entry.getValue()) {
                        LOG.debug(LOG_PARAM_STRING, entry.getKey(), value);
                        url = new StringBuilder(url).append('&').append(entry.getKey()).append('=')
                                .append(URLEncoder.encode(value, StandardCharsets.UTF_8.name())).toString();
                    }
                }
			}
			RequestBuilder requestBuilder = methodInstanceMap.get(HttpGet.METHOD_NAME).instanceByHttpMethod(url);
			LOG.debug(LOG_RESOLVED_URL_STRING, url);
			// The scheme check ignores case and surrounding spaces; plain http and any other
			// prefix go to the client from getUnsafeClient.
			if (url.trim().toLowerCase().startsWith(PROTOCOL_HTTPS)) {
				return request(requestBuilder, header, config, skipThreshold);
			}
			return unsafeRequest(requestBuilder, header, config, skipThreshold);
		}
		catch (Exception e) {
			throw new HttpRuntimeException(e.getMessage(), e);
		}
	}


	/**
	 * Same flow as get, plus the body sent as an application/json string entity.
	 */
	public static CloseableHttpResponse post(String url, Map<String, String[]> params, Map<String, String> header,
							 String jsonBody, RequestConfig config, boolean skipThreshold) {
		LOG.debug(LOG_URL_STRING,HttpPost.METHOD_NAME, url);
		for(Entry<String, String> entry: header.entrySet()) {
			if(!entry.getKey().equals(HttpHeaders.AUTHORIZATION) && !entry.getKey().equals(HEADER_X_AXW_REST_TOKEN)) {
				LOG.debug(LOG_HEADER_STRING, entry.getKey(), entry.getValue());
			}
			else {
				LOG.debug(LOG_HEADER_STRING, entry.getKey(), "***");
			}
		}

		try {
			if(!CollectionUtils.isEmpty(params)) {
                url = url + '?';
                for (Entry<String, String[]> entry : params.entrySet()) {
                    for (String value : entry.getValue()) {
                        LOG.debug(LOG_PARAM_STRING, entry.getKey(), value);
                        url = new StringBuilder(url).append('&').append(entry.getKey()).append('=')
                                .append(URLEncoder.encode(value, StandardCharsets.UTF_8.name())).toString();
                    }
                }
			}
			RequestBuilder requestBuilder = methodInstanceMap.get(HttpPost.METHOD_NAME).instanceByHttpMethod(url);
			
			LOG.debug("[COIS] BODY: {}", jsonBody);
			StringEntity entity = new StringEntity(jsonBody, ContentType.APPLICATION_JSON);
			requestBuilder.setEntity(entity);
			LOG.debug(LOG_RESOLVED_URL_STRING, url);
			
			if (url.trim().toLowerCase().startsWith(PROTOCOL_HTTPS)) {
				return request(requestBuilder, header, config, skipThreshold);
			}
			return unsafeRequest(requestBuilder, header, config, skipThreshold);
		}
		catch (Exception e) {
			throw new HttpRuntimeException(e.getMessage(), e);
		}

	}


	/**
	 * Same flow as get with a DELETE request and no body.
	 */
	public static CloseableHttpResponse delete(String url, Map<String, String[]> params, Map<String, String> header,
								 RequestConfig config, boolean skipThreshold) {
		LOG.debug(LOG_URL_STRING,HttpDelete.METHOD_NAME, url);
		for(Entry<String, String> entry: header.entrySet()) {
			if(!entry.getKey().equals(HttpHeaders.AUTHORIZATION) && !entry.getKey().equals(HEADER_X_AXW_REST_TOKEN)) {
				LOG.debug(LOG_HEADER_STRING, entry.getKey(), entry.getValue());
			}
			else {
				LOG.debug(LOG_HEADER_STRING,entry.getKey(),"***");
			}
		}
		try {
			if(!CollectionUtils.isEmpty(params)) {
                url = url + '?';
                for (Entry<String, String[]> entry : params.entrySet()) {
                    for (String value : entry.getValue()) {
                        LOG.debug(LOG_PARAM_STRING, entry.getKey(), value);
                        url = new StringBuilder(url).append('&').append(entry.getKey()).append('=')
                                .append(URLEncoder.encode(value, StandardCharsets.UTF_8.name())).toString();
                    }
                }
			}
			RequestBuilder requestBuilder = methodInstanceMap.get(HttpDelete.METHOD_NAME).instanceByHttpMethod(url);
			LOG.debug(LOG_RESOLVED_URL_STRING, url);
			if (url.trim().toLowerCase().startsWith(PROTOCOL_HTTPS)) {
				return request(requestBuilder, header, config, skipThreshold);
			}
			return unsafeRequest(requestBuilder, header, config, skipThreshold);
		}
		catch (Exception e) {
			throw new HttpRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Adds headers and config to the builder, applies the threshold check, then executes on the
	 * client from getClient. The returned response keeps its pooled connection leased until the
	 * caller closes it.
	 */
	public static CloseableHttpResponse request(RequestBuilder requestBuilder, Map<String, String> header,
									RequestConfig config, boolean skipThreshold) {
		//Inflate headers
		inflateHeader(requestBuilder, header);
	
		//Inflate request config
		inflateConfig(requestBuilder, config);

		//If a connection manager is provided then check if the http pool threshold will be reached. If so just bail!
		if(cm != null) {
			// cm stays null until a getter first builds a client, so the first request ever made
			// is never checked.
			LOG.debug("[COIS] Connection Manager Stats {}, Threshold {}", cm.getTotalStats(), threshold);
			if(skipThreshold) {
				LOG.debug("[COIS] Threshold check will be skipped for this request");
			}
			// Leased plus pending counts against the threshold, e.g. with threshold 25, 20 leased
			// and 5 pending refuses the call while 24 in total passes; skipThreshold bypasses
			// this.
			if (!skipThreshold && cm.getTotalStats().getLeased() + cm.getTotalStats().getPending() >= threshold) {
				LOG.warn("[COIS] Connection Manager reached threshold! Http request will be dropped");
				throw new HttpRuntimeException("[COIS] Threshold reached!");
			}
		}

		//Build the http request and execute it return the response (also do some minimal exception handling
		try {
			return getClient().execute(requestBuilder.build());
		} catch (Exception e) {
			throw new HttpRuntimeException(e.getMessage(), e);
		}

	}

	/**
	 * Identical to request except that it executes on the client from getUnsafeClient, whose pool
	 * also replaces cm.
	 */
	public static CloseableHttpResponse unsafeRequest(RequestBuilder requestBuilder, Map<String, String> header,
									RequestConfig config, boolean skipThreshold) {
		inflateHeader(requestBuilder, header);
		inflateConfig(requestBuilder, config);
		//If a connection manager is provided then check if the http pool threshold will be reached. If so just bail!
		if(cm != null) {
			LOG.debug("[COIS] Connection Manager Stats {}, Threshold {}", cm.getTotalStats(), threshold);
			if(skipThreshold) {
				LOG.debug("[COIS] Threshold check will be skipped for this request");
			}
			if (!skipThreshold && cm.getTotalStats().getLeased() + cm.getTotalStats().getPending() >= threshold) {
				LOG.warn("[COIS] Connection Manager reached threshold! Http request will be dropped");
				throw new HttpRuntimeException("[COIS] Threshold reached!");
			}
		}

		//Build the http request and execute it return the response (also do some minimal exception handling
		try {
			return getUnsafeClient().execute(requestBuilder.build());
		} catch (Exception e) {
			throw new HttpRuntimeException(e.getMessage(), e);
		}
	}
	
	public static void inflateConfig(RequestBuilder requestBuilder, RequestConfig requestConfig) {
		// A null config means the shared default timeouts from getDefaultRequestConfig.
		if (requestConfig == null) {
			requestConfig = getDefaultRequestConfig();
		}
		requestBuilder.setConfig(requestConfig);
	}

	protected static void inflateHeader(RequestBuilder requestBuilder, Map<String, String> header) {
		// Null or empty maps add nothing; otherwise each entry becomes one added header.
		if (CollectionUtils.isEmpty(header))
			return;
		header.forEach(requestBuilder::addHeader);
	}

	/**
	 * Only drops the references; the next getter call builds new clients and assigns cm again with
	 * the current sizes.
	 */
	private static void destroyClients() {
		client = null;
		unsafeClient = null;
	}

	public static CloseableHttpClient getClient() {
		// Double-checked locking: the outer test avoids the lock once built, the inner one stops
		// two threads that both saw null from building two clients.
		if (client == null) {
			synchronized (HttpUtil.class) {
				if (client == null) {
					cm = HttpPoolManager.getDefaultSimpleConnectionPool();

					// Redirects are not followed, so 3xx responses reach the caller as they are;
					// cookies are not kept, and proxy and other settings come from system
					// properties.
					client = HttpClientFactory.newInstance()
							.pool(cm, poolMaxTotal, defaultMaxPerRoute)
							.disableCookieManagement()
							.useSystemProperties()
							.disableRedirectHandling()
							.build();
				}
			}
		}
		return client;
	}

    /**
     * Same lazy build as getClient but with the pool from
     * HttpPoolManager.getDefaultSkipSslConnectionPool; the checked exceptions declared here end up
     * wrapped by unsafeRequest.
     */
    public static CloseableHttpClient getUnsafeClient() throws NoSuchAlgorithmException, KeyManagementException {
        if (unsafeClient == null) {
            synchronized (HttpUtil.class) {
                if (unsafeClient == null) {

                    cm = HttpPoolManager.getDefaultSkipSslConnectionPool();

                    unsafeClient = HttpClientFactory.newInstance()
                            .pool(cm, poolMaxTotal, defaultMaxPerRoute)
                            .disableCookieManagement()
                            .useSystemProperties()
                            .disableRedirectHandling()
                            .build();
                }
            }
        }
        return unsafeClient;
    }
	/**
	 * Default HTTP request config
	 *
	 * @return a fully configured RequestConfig instance.
	 */
	public static RequestConfig getDefaultRequestConfig() {
		// Built once and reused, so every request without its own config shares these timeouts.
		if (defaultReqConfig == null) {
			synchronized (HttpUtil.class) {
				if (defaultReqConfig == null) {
					defaultReqConfig = RequestConfig.custom()
							//Determines the timeout in milliseconds while waiting for data on the socket
							.setSocketTimeout(SOCKET_TIMEOUT)
							//Returns the timeout in milliseconds used when requesting a connection from the connection manager.
							.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
							//Determines the timeout in milliseconds until a connection is established.
							.setConnectTimeout(CONNECT_TIMEOUT)
							.build();
				}
			}
		}
		return defaultReqConfig;
	}

	/**
	 *
	 * @param newPoolSize the size of the http connection pool
	 * @param newThreshold the max number of connections that should be allocated from the pool
	 * Configure the size of the connection pool and threshold, used for connection pooling
	 *
	 */
	public static synchronized void setPoolConfig(int newPoolSize, int newThreshold) {
		// Rejected values leave clients, sizes and threshold unchanged.
		if(!AdoPluginConfig.validateConnectionSettings(newPoolSize, newThreshold)) {
			LOG.error("[COIS] HTTP Connection Pool trying to set invalid configuration for pool size {} and threshold {}. " +
					"Connection pool will not be re-configured!", newPoolSize, newThreshold);
			return;
		}
		// The new threshold applies at once, but cm keeps pointing to the old pool until a client
		// is rebuilt.
		destroyClients();
		// Total is twice the per-route size, e.g. setPoolConfig(15, 10) gives 30 in total, 15 per
		// route and threshold 10.
		poolMaxTotal = newPoolSize * 2;
		defaultMaxPerRoute = newPoolSize;
		threshold = newThreshold;
		LOG.info("[COIS] HTTP Connection Pool re-configured with pool size {} and threshold {}.",
				newPoolSize, newThreshold);
	}

	public static boolean isClientAvailable() {
		// The locked re-check waits for a getter that is building a client under the same lock,
		// then reports what it built.
		if (client == null && unsafeClient == null) {
			synchronized (HttpUtil.class) {
				if (client != null || unsafeClient != null) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Factory shape matched by RequestBuilder's static verb methods, e.g. RequestBuilder::get.
	 */
	public interface HttpMethodApi{
		RequestBuilder instanceByHttpMethod(String url);
	}

}
