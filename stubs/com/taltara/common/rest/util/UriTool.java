/*
 * Stand-in for the TaltaRa common REST library's UriTool: only the request id that the shell
 * puts into the MDC.
 */
package com.taltara.common.rest.util;

import java.util.UUID;

public class UriTool {

    /**
     * A random id for one request.
     */
    public static String randomId() {
        return UUID.randomUUID().toString();
    }
}
