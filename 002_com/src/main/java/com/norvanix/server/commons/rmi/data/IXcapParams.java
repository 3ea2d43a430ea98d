/*
 * Interface for a record that also extends IContext and pairs a URL string with a response body
 * string.
 */
package com.norvanix.server.commons.rmi.data;

public interface IXcapParams extends IContext {

    String getUrl();

    void setUrl(String url);

    String getResponseBody();

    void setResponseBody(String responseBody);
}
