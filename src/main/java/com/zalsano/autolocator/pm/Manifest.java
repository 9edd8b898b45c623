/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package com.zalsano.autolocator.pm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalsano.autolocator.pm.permission.C2D_MESSAGE";
    }
}
