/*
 * An empty final subclass of AppGlideModule that adds no members of its own.
 */
package com.zalletia.utils;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {
}
