package net.zaldavik.android;

public final class BuildConfig {
}
