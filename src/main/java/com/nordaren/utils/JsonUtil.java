/*
 * Exposes the static readers of JsonUtils under the name JsonUtil.
 */
package com.nordaren.utils;

public class JsonUtil extends JsonUtils {
}
