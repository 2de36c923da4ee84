package com.ai.ipu.basic.string;

/**
 * Stand-in for the maker's ipu-basic StringUtil, which no registry serves: only what ipu-nacos calls.
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
