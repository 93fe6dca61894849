/*
 * Declares a class that inherits the HttpsUtils POST helpers without changing them.
 */
package com.nordaren.utils;

public class HttpsUtil extends HttpsUtils {
}
