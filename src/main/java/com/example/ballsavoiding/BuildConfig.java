package com.example.ballsavoiding;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
