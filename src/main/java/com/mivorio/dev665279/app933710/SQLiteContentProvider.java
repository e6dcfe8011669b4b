/*
 * Abstract ContentProvider base holding one per-thread transaction flag.
 */
package com.mivorio.dev665279.app933710;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
