package com.mineTro.minetro.libs.jackson.annotation;

/**
 * Enumeration used to control how explicit null values
 * (JSON literal <code>null</code>) from input JSON should be handled.
 */
public enum Nulls
{
    /**
     * Null value is used as is.
     */
    SET,

    /**
     * Explicit null value is skipped.
     */
    SKIP,

    /**
     * Explicit null value results in a failure.
     */
    FAIL,

    /**
     * Null value is replaced with an "empty" value.
     */
    AS_EMPTY,

    /**
     * Default handling should be used, whatever that is.
     */
    DEFAULT
    
    ;
}
