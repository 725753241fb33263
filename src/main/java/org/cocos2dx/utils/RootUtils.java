/*
 * Checks each non-empty PATH entry for an su file, and a missing PATH counts as false. For
 * example, "/sbin::/system/bin" checks only /sbin and /system/bin.
 */
package org.cocos2dx.utils;

import java.io.File;

public class RootUtils {

    // PATH 里任一目录有 su 即视为已 root
    public static boolean isDeviceRooted() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(":")) {
            if (!dir.isEmpty() && new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
