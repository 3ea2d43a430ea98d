/*
 * Issues a single HTTP or HTTPS GET through HttpURLConnection and keeps that connection in a field
 * for the calls that follow. execute must run first: openInputStream, getWwwAuthenticate and
 * closeConnection all read the connection it opened. execute returns normally only for 401 or a
 * status whose input stream opened. Other failures raise ConnectException carrying the server's
 * error text. The persistent flag chooses whether closeConnection closes only the body stream or
 * disconnects. getOpenedFd digs through stream wrappers by reflection to return the underlying
 * descriptor number.
 */
package com.norvanix.server.http;

import com.norvanix.sdk.setting.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class HttpClient {
    private static Logger log = LoggerFactory.getLogger("HttpClient");

    private URL url;
    private boolean persistent;
    private HttpURLConnection connection;


    public HttpClient(URL url, boolean persistent) {
        // getProtocol().startsWith("http") accepts both http and https; a null URL or any other
        // scheme is rejected at construction.
        if (url != null && url.getProtocol().startsWith("http")) {
            this.url = url;
            this.persistent = persistent;
        } else {
            throw new IllegalArgumentException("Url is not http");
        }

    }

    /**
     * Opens a fresh connection on every call, replacing any earlier one in the field. The fixed
     * User-Agent and timeouts from Settings are set before the caller's headers, so a header map
     * can override them.
     */
    public int execute(Map<String, String> headers) throws Exception {
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.154 Safari/537.36");
        connection.setConnectTimeout(Settings.HTTP_CLIENT_CONNECTION_TIMEOUT.getValue().intValue());
        connection.setReadTimeout(Settings.HTTP_CLIENT_CONNECTION_READ_TIMEOUT.getValue().intValue());
        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
        int r;
        try {
            // HttpURLConnection throws IOException here for error statuses, so the status is read
            // again in the catch block. A 401 is let through so the caller can read
            // WWW-Authenticate and retry with credentials.
            connection.getInputStream();
            r = connection.getResponseCode();
        } catch (IOException e) {
            r = connection.getResponseCode();
            if (r != 401) {
                String errorStream = readErrorStream(connection);
                throw new ConnectException(errorStream);
            }
        }
        // A 200 keeps the connection open for openInputStream and a 401 keeps it for
        // getWwwAuthenticate. Every other returned status, such as 204 or a redirect, is closed at
        // once.
        if (r != 200 && r != 401) {
            closeConnection();
        }
        return r;

    }

    private String readErrorStream(HttpURLConnection connection) throws IOException {
        // getErrorStream may be null when the server sent no body, and then the status
        // message is used instead.
        InputStream inputStream = connection.getErrorStream();
        if (inputStream == null) {
            return connection.getResponseMessage();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        // The joined lines come out in list form, for example "[line one, line two]", and that
        // text becomes the ConnectException message.
        String message = Arrays.toString(reader.lines().toArray());
        inputStream.close();
        reader.close();
        return message;
    }

    public InputStream openInputStream() throws IOException {
        // Asks the connection for its status again, so this only succeeds after an execute that
        // ended in 200.
        if (connection != null && connection.getResponseCode() == 200) {
            return connection.getInputStream();
        } else {
            throw new IOException("Can't get input stream");
        }
    }

    public String getWwwAuthenticate() {
        // Depends on execute having run; before it, the connection field is null.
        return connection.getHeaderField("WWW-Authenticate");
    }

    public void closeConnection() {
        // For persistent clients only the body stream is closed, which lets HttpURLConnection keep
        // the socket for reuse. If that close fails, the connection is dropped with disconnect
        // instead.
        if (persistent) {
            try {
                connection.getInputStream().close();
            }catch (IOException e){
                log.error("Can't persist http connection, closing");
                connection.disconnect();
            }
        }else{
            connection.disconnect();
        }
    }


    /**
     * Warning: java specific hack
     */
    public int getOpenedFd(InputStream stream) {
        // Starts the field walk at depth 0, looking in the stream's superclass, and returns -1 for
        // a null stream.
        if (stream != null) {
            return findFd(stream, 0, 1);
        } else {
            log.debug("getOpenedFd stream is null");
        }
        return -1;
    }

    /**
     * Walks wrapped streams by reflection. d is the depth, and f picks whose declared fields are
     * searched: 0 for the object's own class, 1 for its superclass, 2 for the grandparent class,
     * which is forced for KeepAliveStream. At depths 0 to 2 it follows a field named "in" one
     * level deeper. At depth 3 it follows "fd" into that object's own fields, and at depth 4 it
     * reads "fd" as an Integer. A failed field read, a depth past 4 or no matching field gives -1.
     */
    private static int findFd(Object obj, int d, int f) {
        Class clazz = obj.getClass();
        log.debug("Class instance of " + clazz.getName() + " depth " + d + " step " + f);
        if ("sun.net.www.http.KeepAliveStream".equals(clazz.getName())) {
            f = 2;
        }
        Field[] fields;
        if (f == 2) {
            log.debug("Super class " + clazz.getSuperclass().getSuperclass().getName());
            fields = clazz.getSuperclass().getSuperclass().getDeclaredFields();
        } else if (f == 1) {
            log.debug("Super class " + clazz.getSuperclass().getName());
            fields = clazz.getSuperclass().getDeclaredFields();
        } else {
            log.debug("Super class " + clazz.getName());
            fields = clazz.getDeclaredFields();
        }
        try {
            for (Field field : fields) {
                if (field.getName().equals("in") && d <= 2) {
                    field.setAccessible(true);
                    Object result = field.get(obj);
                    switch (d) {
                        case 0:
                            log.debug("Case 0");
                            return findFd(result, d + 1, 1);
                        case 1:
                            log.debug("Case 1");
                            return findFd(result, d + 1, 1);
                        case 2:
                            log.debug("Case 2");
                            return findFd(result, d + 1, 1);
                        default:
                            log.debug("Default");
                            return -1;
                    }
                } else if (field.getName().equals("fd") && d == 3) {
                    log.debug("Case 3");
                    field.setAccessible(true);
                    return findFd(field.get(obj), d + 1, 0);
                } else if (field.getName().equals("fd") && d == 4) {
                    log.debug("Case 4");
                    field.setAccessible(true);
                    return (Integer) field.get(obj);
                } else {
                    if (d > 4) {
                        log.debug("Hit the ground");
                        return -1;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            log.debug("Got exception", e);
            return -1;
        }
        log.debug("Hit the second ground");
        return -1;
    }
}
