/*
 * Abstract content provider base holding a separate Boolean flag per thread.
 */
package com.mivorio.dev430593.app453820;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
