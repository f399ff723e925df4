package com.belvinor.ui.widget;

import android.widget.BaseAdapter;

/**
 * Adapter of a PagedView: one view a page. BaseAdapter gives the data-set observers that the
 * PagedView registers.
 */
public abstract class PagedAdapter extends BaseAdapter {
}
