/*
 * Generic ArrayAdapter base that starts with an empty list of its own.
 */
package com.brivelia.common.module;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Base of the list adapters whose rows the subclasses build in getView.
 */
public abstract class ListBaseAdapter<T> extends ArrayAdapter<T> {

    public ListBaseAdapter(Context context, int resource) {
        // A growable ArrayList backs the adapter, so add, remove and clear work on it; a
        // fixed-size array would make them throw.
        super(context, resource, new ArrayList<T>());
    }
}
