/*
 * RequestOptions subclass whose overrides only narrow return types, so option chains stay typed as
 * GlideRequestOptions. GlideRequestManager.setRequestOptions converts plain options into this
 * type. Each override calls the superclass and casts the result. The cast holds because the
 * superclass returns this instance or a clone, and cloning keeps the subclass.
 */
package com.zalletia.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        // Sets the Bitmap transformation applied after decoding.
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    public GlideRequestOptions useAnimationPool(boolean flag) {
        // true runs decoding for this request on Glide's separate animation thread pool.
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    public GlideRequestOptions apply(BaseRequestOptions<?> options) {
        // Copies the fields set in the given options onto this one; GlideRequestManager uses this
        // to convert plain RequestOptions.
        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    public GlideRequestOptions autoClone() {
        // Once set, changes made after lock go to a copy instead of failing.
        return (GlideRequestOptions) super.autoClone();
    }

    @Override
    public GlideRequestOptions clone() {
        // Returns an independent copy; the cast is valid because clone keeps the runtime class.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public GlideRequestOptions lock() {
        // lock() returns the base type, so this is returned directly; later changes are rejected
        // unless autoClone is set.
        super.lock();
        return this;
    }

    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    @Override
    public GlideRequestOptions override(int overrideWidth, int overrideHeight) {
        // Width and height in pixels that replace the size taken from the target.
        return (GlideRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public GlideRequestOptions signature(Key key) {
        // The key is mixed into cache keys, so a new signature makes Glide load the resource again
        // instead of reusing a cached copy.
        return (GlideRequestOptions) super.signature(key);
    }

    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Must be between 0 and 1; Glide throws for values outside that range.
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public GlideRequestOptions priority(Priority priority) {
        // Orders this load relative to the other loads Glide has queued.
        return (GlideRequestOptions) super.priority(priority);
    }
}
