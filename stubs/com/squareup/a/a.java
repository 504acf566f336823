package com.squareup.a;

/**
 * Stand-in for an obfuscated outside class that no registry serves. AndromoApplication only
 * reads its shared instance {@link #a} and keeps it; nothing else of it is used.
 */
public class a {

	public static final a a = new a();
}
