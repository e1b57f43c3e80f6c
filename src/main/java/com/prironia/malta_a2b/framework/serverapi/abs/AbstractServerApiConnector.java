package com.prironia.malta_a2b.framework.serverapi.abs;

import android.content.Context;

import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Base of every server call. A call is a blocking POST to "<base URL>/<method>", run by the
 * subclasses inside execute(..), off the caller's thread. The base URL and environment come from
 * the directory call (ApiGetApiBaseInfo) and hold for every later instance.
 */
public abstract class AbstractServerApiConnector {

    /** Java system property pointing the directory and the Places calls at another server. */
    public static final String SERVER_PROPERTY = "a2b.server";
    private static final String TOKEN_HEADER = "InAppToken";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "server-api");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static HttpClient httpClient;
    private static String baseUrl;
    private static String enviroment = "";

    private final Context context;

    public AbstractServerApiConnector(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    public void setEnviroment(String env) {
        enviroment = env == null ? "" : env;
    }

    /**
     * Never null: "" until the directory names an environment.
     */
    public static String getEnviroment() {
        return enviroment;
    }

    /**
     * One client for every call. Its sockets are made here: the builder's default TLS factory needs
     * Apache classes that Android's own copies of org.apache.http (seen first on a device and under
     * Robolectric) lack.
     */
    public static synchronized HttpClient getHTTPClientSingleton() {
        if (httpClient == null) {
            PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", new TlsSocketFactory())
                            .build());
            connections.setMaxTotal(40);
            connections.setDefaultMaxPerRoute(20);
            httpClient = HttpClientBuilder.create()
                    .setConnectionManager(connections)
                    .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(30000).build())
                    .build();
        }
        return httpClient;
    }

    /**
     * TLS over the platform's default SSL socket factory, with the host name checked.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                    InetSocketAddress local, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (local != null) {
                plain.bind(local);
            }
            plain.connect(remote, timeout);
            return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            return ssl;
        }
    }

    /**
     * With the a2b.server property set, the scheme and host of url are replaced by its value;
     * path and query stay. Unset, url is returned as is.
     */
    public static String pointToServer(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        try {
            return server + new URL(url).getFile();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /** Sends no arguments. */
    public RemoteResponseString performHTTPPost(String method) {
        return post(methodUrl(method), null);
    }

    /** The text itself is the body, e.g. "42/1234". */
    public RemoteResponseString performHTTPPost(String method, String arg) {
        return post(methodUrl(method), new StringEntity(arg == null ? "" : arg, ContentType.create("text/plain", "UTF-8")));
    }

    /** The values go as one JSON object. */
    public RemoteResponseString performHTTPPost(String method, ParamBuilder params) {
        return post(methodUrl(method), jsonEntity(params));
    }

    public RemoteResponseString performBaseUrlHTTPPost(String absoluteUrl, ParamBuilder params) {
        return post(pointToServer(absoluteUrl), jsonEntity(params));
    }

    private static String methodUrl(String method) {
        return baseUrl == null ? null : baseUrl + "/" + method;
    }

    private static StringEntity jsonEntity(ParamBuilder params) {
        return new StringEntity(params == null ? "{}" : params.toJsonString(), ContentType.APPLICATION_JSON);
    }

    private RemoteResponseString post(String url, StringEntity body) {
        if (url == null) {
            return new RemoteResponseString(false, 0, "", null);
        }
        try {
            HttpPost post = new HttpPost(url);
            if (body != null) {
                post.setEntity(body);
            }
            String token = currentToken();
            if (token != null && !token.isEmpty()) {
                post.setHeader(TOKEN_HEADER, token);
            }
            HttpResponse response = getHTTPClientSingleton().execute(post);
            int status = response.getStatusLine().getStatusCode();
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status >= 200 && status < 300) {
                return new RemoteResponseString(true, status, text, null);
            }
            return new RemoteResponseString(false, status, text, errorText(text));
        } catch (Exception | LinkageError e) {
            // LinkageError: e.g. a connect timeout reaches Android's older ConnectTimeoutException
            e.printStackTrace();
            return new RemoteResponseString(false, 0, "", null);
        }
    }

    private static String currentToken() {
        UserManager userManager = UserManager.getInstance();
        // Reading the current user sets the token when the users were just stored (after login).
        userManager.getCurrentUser();
        return userManager.getInAppToken();
    }

    /**
     * The "Message" of {"ErrorID":n,"Message":"..."}, else the raw body.
     */
    private static String errorText(String body) {
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("Message") && !json.isNull("Message")) {
                return json.getString("Message");
            }
        } catch (Exception e) {
            // not JSON: the body itself is the message
        }
        return body;
    }
}
