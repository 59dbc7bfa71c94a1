package com.galreria.allsafeF;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
