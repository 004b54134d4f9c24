package com.dranerel.garudaindonesiaairlines;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
