package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/** Stand-in for Glide's obfuscated builder: the decode format a module sets. */
public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
