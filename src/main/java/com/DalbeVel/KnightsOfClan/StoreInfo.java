/*
 * Holds a fixed TStoreAppID string and two boolean binary flags, both false.
 */
package com.DalbeVel.KnightsOfClan;

class StoreInfo {
    public static final String TStoreAppID = "YOUR_TSTORE_APP_ID";
    
    public static final boolean IsNStoreBinary = false;
    
    public static final boolean IsTStoreBinary = false;
}
