package de.tum.mw.fsmb;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
