package com.ai.ipu.common.http;

import java.util.Map;

import kong.unirest.Unirest;

/**
 * Stand-in for the maker's ipu-common UnirestUtil, which no registry serves: only what ipu-nacos calls,
 * handed on to unirest-java.
 */
public class UnirestUtil {

    /** The body of a GET of url with the query parameters and headers. */
    public static String requestByGet(String url, Map<String, Object> params, Map<String, String> headers) {
        return Unirest.get(url).queryString(params).headers(headers).asString().getBody();
    }
}
