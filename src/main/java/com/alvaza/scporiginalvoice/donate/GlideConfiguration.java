package com.alvaza.scporiginalvoice.donate;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * PREFER_ARGB_8888 uses four bytes per pixel, twice what RGB_565 takes.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
	@Override
	public final void a(GlideBuilder builder)
	{
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
