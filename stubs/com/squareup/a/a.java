package com.squareup.a;

/** Stand-in for an obfuscated squareup client whose shared instance the application keeps. */
public class a {
    public static final a a = new a();
}
