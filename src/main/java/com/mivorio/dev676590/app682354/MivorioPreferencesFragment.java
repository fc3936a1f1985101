/*
 * A preference fragment whose overridden a() does nothing.
 */
package com.mivorio.dev676590.app682354;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {

    }
}
