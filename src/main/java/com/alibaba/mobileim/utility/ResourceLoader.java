/*
 * Looks up resource ids by name with Resources.getIdentifier in the context's own package,
 * treating a null context like a missing resource.
 */
package com.alibaba.mobileim.utility;

import android.content.Context;

/**
 * Finds the kit's resources by type and name at run time, in the package of the given context;
 * 0 when there is no such resource.
 */
public class ResourceLoader {

    public static int getIdByName(Context context, String type, String name) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
