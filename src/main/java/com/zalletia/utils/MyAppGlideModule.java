/*
 * An empty final subclass of a_2 that adds no members of its own.
 */
package com.zalletia.utils;

import h1.a_2;

public final class MyAppGlideModule extends a_2 {
}
