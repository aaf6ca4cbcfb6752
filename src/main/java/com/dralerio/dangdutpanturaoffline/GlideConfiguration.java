/*
 * Glide module that asks Glide to prefer ARGB_8888 when decoding bitmaps and registers no
 * components of its own.
 */
package com.dralerio.dangdutpanturaoffline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        //Decode bitmaps as full-quality ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so the components Glide registers are the only ones in use.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
