/*
 * Target stores; getName gives the lower-case constant name, e.g. amazon.
 */
package com.garrolia.bilibs.constants;

/**
 * The store a build is made for.
 */
public enum MARKET {
    GOOGLE, AMAZON, NOKIA, NONE;

    public String getName() {
        return name().toLowerCase();
    }
}
