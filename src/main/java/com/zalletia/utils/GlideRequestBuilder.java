/*
 * Glide RequestBuilder subclass whose overrides only narrow return types. Chains such as
 * load(file).override(w, h).priority(p) therefore stay typed as GlideRequestBuilder. Each override
 * calls the superclass and casts the result back. The casts rely on the superclass returning this
 * builder or a clone of it, and cloning keeps the runtime class.
 */
package com.zalletia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private so instances come only from this package, such as GlideRequestManager.as.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
        // Merges the given options into this builder's; when autoClone is on the superclass works
        // on a copy, which the cast still accepts.
        return (GlideRequestBuilder<TranscodeType>) super.apply(options);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> autoClone() {
        // After this, option changes made on a locked builder go to a copy instead of failing.
        return (GlideRequestBuilder<TranscodeType>) super.autoClone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Returns a copy with its own options, so changing it leaves this builder unchanged.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        // Chooses which data and resource forms this request writes to and reads from Glide's disk
        // cache.
        return (GlideRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        // Sets how the source image is scaled down when decoded at a smaller size.
        return (GlideRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Uri resourceUri) {
        // The three load overloads set the model the request fetches; they differ only in the
        // declared parameter type.
        return (GlideRequestBuilder<TranscodeType>) super.load(resourceUri);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(File model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> lock() {
        // lock() returns the base type, so this is returned directly instead of cast; locked
        // options reject later changes unless autoClone is set.
        super.lock();
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
        // Target width and height in pixels, used instead of the size measured from the target
        // view.
        return (GlideRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        // Y ties the value's type to the option's, so a mismatched value is a compile error.
        return (GlideRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> signature(Key key) {
        return (GlideRequestBuilder<TranscodeType>) super.signature(key);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Loads at a fraction of the target size; for example 0.5 loads a 200x100 target at
        // 100x50.
        return (GlideRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        // true bypasses the memory cache for this load only.
        return (GlideRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        // Sets the Bitmap transformation applied to the decoded image.
        return (GlideRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        // Adds to any listeners already set rather than replacing them.
        return (GlideRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }
}
