/*
 * Gives the members of AuthKeyUtils the name KeyUtil and adds none.
 */
package com.nordaren.utils;

public class KeyUtil extends AuthKeyUtils {
}
