/*
 * Implements the flurry interface b; its a() hands the package name to a.a twice, once directly
 * and once in an app_launch map.
 */
package com.mivorio.dev676590.app682354;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {

    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev676590.app682354");
        final Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.mivorio.dev676590.app682354");
        a.a("app_launch", params);
    }
}
