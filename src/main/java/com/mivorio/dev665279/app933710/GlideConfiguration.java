package com.mivorio.dev665279.app933710;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder) {
		// Prefers 32-bit ARGB_8888 decoding, keeping full colour and alpha at four bytes per
		// pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
