package com.pelrelio.myutil.image;

/**
 * DEFAULT keeps decoded bitmaps in the memory cache; NO_CACHE always decodes afresh and keeps
 * nothing, for files that change in place.
 */
public enum CachePolicy {
    DEFAULT,
    NO_CACHE
}
