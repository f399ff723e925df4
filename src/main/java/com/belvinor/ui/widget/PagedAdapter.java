package com.belvinor.ui.widget;

import android.widget.BaseAdapter;

/** Adapter of a PagedView: one view a page. */
public abstract class PagedAdapter extends BaseAdapter {
}
