package com.zalletia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.l;
import com.bumptech.glide.p.q;
import com.bumptech.glide.s.f;

import java.io.File;

/**
 * Makes every builder it creates a GlideRequestBuilder.
 */
public class GlideRequestManager extends l {

    public GlideRequestManager(com.bumptech.glide.c_2 glide, com.bumptech.glide.p.l lifecycle, q treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> l(Class<ResourceType> resourceClass) {
        // Every builder comes from here, so the casts in the typed factories below hold only while
        // the superclass builds them through l().
        return new GlideRequestBuilder<>(j_2, this, resourceClass, k_2);
    }

    @Override
    public GlideRequestBuilder<Bitmap> m() {
        return (GlideRequestBuilder<Bitmap>) super.m();
    }

    @Override
    public GlideRequestBuilder<Drawable> n() {
        return (GlideRequestBuilder<Drawable>) super.n();
    }

    @Override
    public GlideRequestBuilder<Drawable> s(Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.s(uri);
    }

    @Override
    public GlideRequestBuilder<Drawable> t(File file) {
        return (GlideRequestBuilder<Drawable>) super.t(file);
    }

    @Override
    protected void y(f options) {
        // Options that are not GlideRequestOptions are copied into a new GlideRequestOptions, so
        // later casts to that type hold.
        if (options instanceof GlideRequestOptions) {
            super.y(options);
        } else {
            super.y(new GlideRequestOptions().a(options));
        }
    }
}
