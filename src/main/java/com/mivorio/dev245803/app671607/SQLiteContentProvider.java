/*
 * Abstract ContentProvider base that holds one Boolean flag per calling thread in a ThreadLocal.
 */
package com.mivorio.dev245803.app671607;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
