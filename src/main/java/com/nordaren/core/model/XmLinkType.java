/*
 * Enum of three link kinds whose ordinals follow declaration order, with MixLink first.
 */
package com.nordaren.core.model;

public enum XmLinkType {
    MixLink, SmartLink, VoiceLink
}
