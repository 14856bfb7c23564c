package cn.dravefen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
