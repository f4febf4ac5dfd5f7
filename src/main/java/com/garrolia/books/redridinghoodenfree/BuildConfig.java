package com.garrolia.books.redridinghoodenfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
