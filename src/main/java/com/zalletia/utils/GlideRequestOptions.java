package com.zalletia.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.h;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.n.j;
import com.bumptech.glide.load.p.d.l;
import com.bumptech.glide.s.f;

/**
 * Overrides only narrow the return type, so chained calls keep the GlideRequestOptions type.
 */
public final class GlideRequestOptions extends f implements Cloneable {

    @Override
    public GlideRequestOptions c0(m<Bitmap> transformation) {
        // Each cast holds only while the superclass returns this same instance or a copy of the
        // same runtime class.
        return (GlideRequestOptions) super.c0(transformation);
    }

    @Override
    public GlideRequestOptions g0(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.g0(isTransformationRequired);
    }

    @Override
    public GlideRequestOptions a(com.bumptech.glide.s.a_2<?> options) {
        return (GlideRequestOptions) super.a(options);
    }

    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    @Override
    public GlideRequestOptions clone() {
        // Object.clone keeps the runtime class, so this cast always holds.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions e(Class<?> resourceClass) {
        return (GlideRequestOptions) super.e(resourceClass);
    }

    @Override
    public GlideRequestOptions f(j diskCacheStrategy) {
        return (GlideRequestOptions) super.f(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions g(l downsampleStrategy) {
        return (GlideRequestOptions) super.g(downsampleStrategy);
    }

    @Override
    public GlideRequestOptions M() {
        // Returns this whatever the superclass returns, so the cast is never needed here.
        super.M();
        return this;
    }

    @Override
    public GlideRequestOptions N() {
        return (GlideRequestOptions) super.N();
    }

    @Override
    public GlideRequestOptions O() {
        return (GlideRequestOptions) super.O();
    }

    @Override
    public GlideRequestOptions P() {
        return (GlideRequestOptions) super.P();
    }

    @Override
    public GlideRequestOptions T(int overrideWidth, int overrideHeight) {
        return (GlideRequestOptions) super.T(overrideWidth, overrideHeight);
    }

    @Override
    public <Y> GlideRequestOptions Y(com.bumptech.glide.load.h<Y> option, Y value) {
        return (GlideRequestOptions) super.Y(option, value);
    }

    @Override
    public GlideRequestOptions Z(g key) {
        return (GlideRequestOptions) super.Z(key);
    }

    @Override
    public GlideRequestOptions a0(float sizeMultiplier) {
        return (GlideRequestOptions) super.a0(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions b0(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.b0(skipMemoryCache);
    }

    @Override
    public GlideRequestOptions U(h priority) {
        return (GlideRequestOptions) super.U(priority);
    }
}
