package com.velteren.app.saibababhajan;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean(null);
}
