package ru.gartador;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("true");
	public final static String VERSION_NAME = "3.13";
	public final static String PACKAGE_NAME = "ru.gartador";
	public final static String FLAVOR = "";
	public final static int VERSION_CODE = 57;
	public final static String BUILD_TYPE = "debug";
}
