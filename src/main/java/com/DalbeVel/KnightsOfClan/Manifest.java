/*
 * Provides the app's custom C2D_MESSAGE permission name as a constant that code can refer to.
 */
package com.DalbeVel.KnightsOfClan;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.DalbeVel.KnightsOfClan.permission.C2D_MESSAGE";
    }
}
