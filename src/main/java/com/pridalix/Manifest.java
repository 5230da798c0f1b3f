/*
 * Holds a permission name string inside a nested permission class.
 */
package com.pridalix;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.pridalix.permission.JPUSH_MESSAGE";
    }
}
