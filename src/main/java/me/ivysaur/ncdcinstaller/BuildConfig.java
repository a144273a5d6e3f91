package me.ivysaur.ncdcinstaller;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
