package com.mivabex.z80hardwaretest;

/** Build flags; the debug build that the README runs. */
public final class BuildConfig {
    public static final boolean DEBUG = true;

    private BuildConfig() {}
}
