package com.mivorio.dev676590.app682354;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 glideBuilder) {
        // ARGB_8888 keeps 4 bytes per pixel, so a 100x100 image takes 40,000 bytes.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
