package com.ixnevio.Plants_vs_Zombies_Online;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
