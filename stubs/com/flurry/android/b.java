package com.flurry.android;

/** Stand-in for Flurry's obfuscated session listener: told when the analytics session starts. */
public interface b {
    void a();
}
