/*
 * Builds array adapters that show items in the platform's simple spinner layouts. The list
 * overload copies the list into an array of the given class and delegates to the array overload,
 * so both give the same closed-row and drop-down layouts.
 */
package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner helpers.
 */
public class Spinners {

    /**
     * @return an adapter that shows each item's {@link Object#toString()} in the platform's simple
     * spinner rows
     */
    @NonNull
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(@NonNull Context context, @NonNull T[] items) {
        ArrayAdapter<T> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        // ArrayAdapter otherwise reuses the closed-row layout for the open list; this gives the
        // drop-down its own row layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(@NonNull Context context, @NonNull List<T> items,
                                                            @NonNull Class<T> itemClass) {
        // Array.newInstance creates a real array of itemClass with the list's size, so toArray
        // fills it in place. For example, a List<String> of three items gives a String[3]. The
        // cast is unchecked because T is erased at run time.
        return newSimpleArrayAdapter(context, items.toArray((T[]) java.lang.reflect.Array.newInstance(itemClass, items.size())));
    }
}
