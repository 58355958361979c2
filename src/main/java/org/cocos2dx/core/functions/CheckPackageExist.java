/*
 * Reports whether a package name is known to the package manager, using the context from
 * Cocos2dxActivityWrapper; null or empty names give false.
 */
package org.cocos2dx.core.functions;

import android.content.Context;
import android.content.pm.PackageManager;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class CheckPackageExist {

    /**
     * Check if package exists
     *
     * @return boolean value
     */
    public static boolean apply(final String packageName) {
        final Context context = Cocos2dxActivityWrapper.getContext();
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages uninstalled with their data kept, and
            // an unknown name throws NameNotFoundException, which becomes false.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
