package com.selsator.remotecontrolcollectionpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
