// Stands in for the Soong ORM (io.vokal.soong), which no registry serves.
package io.vokal.soong;

import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Iterator;

/**
 * Reads the rows of a query cursor back into objects of the model class, one per next().
 * The caller closes it.
 */
public class CursorObjectIterator<T> implements Iterator<T>, Iterable<T> {
    private Cursor mCursor;
    private Class<T> mClazz;

    public CursorObjectIterator(Soong db, Cursor cursor, Class<T> clazz) {
        mCursor = cursor;
        mClazz = clazz;
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return mCursor.getPosition() + 1 < mCursor.getCount();
    }

    /**
     * Columns missing from the cursor or holding NULL leave the field as the constructor set it.
     */
    @Override
    public T next() {
        mCursor.moveToNext();
        try {
            Constructor<T> constructor = mClazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            for (Field f : Soong.fields(mClazz)) {
                int i = mCursor.getColumnIndex(f.getName());
                if (i >= 0 && !mCursor.isNull(i)) {
                    f.set(model, read(i, f));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object read(int i, Field f) {
        Class t = f.getType();
        if (t == int.class || t == Integer.class) {
            return mCursor.getInt(i);
        } else if (t == long.class || t == Long.class) {
            return mCursor.getLong(i);
        } else if (t == float.class || t == Float.class) {
            return mCursor.getFloat(i);
        } else if (t == double.class || t == Double.class) {
            return mCursor.getDouble(i);
        } else if (t == boolean.class || t == Boolean.class) {
            return "true".equals(mCursor.getString(i));
        } else if (t == String.class) {
            return mCursor.getString(i);
        }
        return Soong.GSON.fromJson(mCursor.getString(i), f.getGenericType());
    }

    public void close() {
        mCursor.close();
    }
}
