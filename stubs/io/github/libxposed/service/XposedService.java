/*
 * Stand-in for the libxposed service (not served by any registry here): the settings app's handle
 * on the framework. Its remote preferences are one store per group, kept in the given context's
 * shared preferences, which the module reads through XposedModule.getRemotePreferences.
 */
package io.github.libxposed.service;

import android.content.Context;
import android.content.SharedPreferences;

public final class XposedService {
  private final Context context;

  public XposedService(Context context) {
    this.context = context;
  }

  public SharedPreferences getRemotePreferences(String group) {
    return context.getSharedPreferences("xposed_remote_" + group, Context.MODE_PRIVATE);
  }
}
