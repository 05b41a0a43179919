/*
 * Stand-in for RootTools (com.stericson.RootTools), which no registry here serves: just the
 * members the app calls, working on this machine. It looks for `su` in the directories of
 * the system property "roottools.path", or of PATH when that property is not set.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootTools {

    /** Whether an executable su stands in one of the search path's directories. */
    public static boolean isRootAvailable() {
        return findSu() != null;
    }

    /** Whether a root shell can be opened through su. */
    public static boolean isAccessGiven() {
        try {
            getShell(true).close();
            return true;
        } catch (IOException | TimeoutException | RootDeniedException e) {
            return false;
        }
    }

    /** Opens a shell, through su when root is true; a root shell must run as uid 0. */
    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        String su = findSu();
        return new Shell(root ? (su == null ? "su" : su) : "sh", root);
    }

    private static String findSu() {
        String path = System.getProperty("roottools.path", System.getenv("PATH"));
        for (String dir : path.split(File.pathSeparator)) {
            File su = new File(dir, "su");
            if (!dir.isEmpty() && su.isFile() && su.canExecute()) {
                return su.getPath();
            }
        }
        return null;
    }
}
