package com.my.arch;

/**
 * Class that provides the constants that come from the Manifest file
 */

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.my.arch.permission.C2D_MESSAGE";
    }
}
