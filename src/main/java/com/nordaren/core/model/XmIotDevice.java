/*
 * Empty serializable class that declares no fields or methods of its own.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmIotDevice implements Serializable {
}
