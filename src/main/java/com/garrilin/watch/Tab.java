/*
 * Tab base class: getView builds the view on first use and caches it, and refresh reloads content.
 */
package com.garrilin.watch;

import android.content.Context;
import android.view.View;

abstract class Tab {
  final MainActivity act; final Context ctx;
  private View view;
  Tab(MainActivity a) { act = a; ctx = a; }
  final View getView() { if (view == null) { view = build(); } return view; }
  abstract View build();
  abstract void refresh();
}
