package com.zalletia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.h;
import com.bumptech.glide.k;
import com.bumptech.glide.l;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.n.j;

import java.io.File;

/**
 * Typed builder whose overrides only narrow return types so chains keep
 * GlideRequestBuilder<TranscodeType>.
 */
public class GlideRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {

    /**
     * Package-private so instances come only from this package, such as GlideRequestManager.l.
     */
    GlideRequestBuilder(com.bumptech.glide.c_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.s.a_2<?> options) {
        // Each cast holds only while the superclass returns this builder or a copy of the same
        // runtime class.
        return (GlideRequestBuilder<TranscodeType>) super.a(options);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> b() {
        return (GlideRequestBuilder<TranscodeType>) super.b();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Object.clone keeps the runtime class, so the copy is still a GlideRequestBuilder.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> e(Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.e(resourceClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> f(j diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>) super.f(diskCacheStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> g(com.bumptech.glide.load.p.d.l downsampleStrategy) {
        return (GlideRequestBuilder<TranscodeType>) super.g(downsampleStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> u0(Uri resourceUri) {
        return (GlideRequestBuilder<TranscodeType>) super.u0(resourceUri);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> v0(File model) {
        return (GlideRequestBuilder<TranscodeType>) super.v0(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> w0(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.w0(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> M() {
        // Returns this whatever the superclass returns, so no cast is needed.
        super.M();
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> N() {
        return (GlideRequestBuilder<TranscodeType>) super.N();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> O() {
        return (GlideRequestBuilder<TranscodeType>) super.O();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> P() {
        return (GlideRequestBuilder<TranscodeType>) super.P();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> T(int overrideWidth, int overrideHeight) {
        return (GlideRequestBuilder<TranscodeType>) super.T(overrideWidth, overrideHeight);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> Y(com.bumptech.glide.load.h<Y> option, Y value) {
        return (GlideRequestBuilder<TranscodeType>) super.Y(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> Z(g key) {
        return (GlideRequestBuilder<TranscodeType>) super.Z(key);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a0(float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>) super.a0(sizeMultiplier);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> b0(boolean skipMemoryCache) {
        return (GlideRequestBuilder<TranscodeType>) super.b0(skipMemoryCache);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> U(h priority) {
        return (GlideRequestBuilder<TranscodeType>) super.U(priority);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> c0(m<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.c0(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> g0(boolean isTransformationRequired) {
        return (GlideRequestBuilder<TranscodeType>) super.g0(isTransformationRequired);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> h0(com.bumptech.glide.s.e_2<TranscodeType> requestListener) {
        // Keeping the listener typed on TranscodeType makes it match the resource this builder
        // produces.
        return (GlideRequestBuilder<TranscodeType>) super.h0(requestListener);
    }
}
