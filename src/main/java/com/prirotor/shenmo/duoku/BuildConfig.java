package com.prirotor.shenmo.duoku;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
