package com.norvanix.server.http;

import com.norvanix.server.http.errors.HttpException;

import java.util.List;
import java.util.Map;

/**
 * Turns decoded query parameters into a string result, or signals failure with HttpException.
 */
public interface ParamProcessor {

    /**
     * Process http request parameters
     * @param parameters request parameters
     */
    String process(Map<String, List<String>> parameters) throws HttpException;
}
