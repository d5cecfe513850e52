package com.cymenex.androidwear;

/**
 * Holds the permission name used for C2D messages, under the com.cymenex.coffee namespace.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cymenex.coffee.permission.C2D_MESSAGE";
    }
}
