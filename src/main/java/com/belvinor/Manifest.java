/*
 * Declares the app's map-receive permission name as a string constant.
 */
package com.belvinor;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.belvinor.permission.MAPS_RECEIVE";
    }
}
