/* Stand-in for RootShell's RootDeniedException: su refused, or its shell is not root. */
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
