/*
 * Configures Glide as a module: it sets the bitmap decode format and leaves Glide's components as
 * they are.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Prefers 32-bit ARGB decoding, which keeps alpha and full colour depth but uses more
        // memory per bitmap.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Registers nothing, so Glide keeps its built-in loaders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
