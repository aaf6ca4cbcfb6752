package com.dralerio.dangdutpanturaoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    /**
     * ARGB_8888 takes four bytes per pixel, so decoded images use more memory.
     */
    @Override
    public final void a(GlideBuilder builder)
    {
        //Decode bitmaps as full-quality ARGB_8888.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
