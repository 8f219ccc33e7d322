/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * The tracker of image targets, with its active data set.
 */
package com.qualcomm.vuforia;

public final class ObjectTracker extends Tracker {
    private DataSet mActiveDataSet;

    ObjectTracker() {
    }

    public static int getClassType() {
        return 1;
    }

    public DataSet createDataSet() {
        return new DataSet();
    }

    public synchronized boolean activateDataSet(DataSet dataSet) {
        // Only one data set can be active here, whereas Vuforia lets several be active together.
        if (dataSet == null || !dataSet.isLoaded() || mActiveDataSet != null) {
            return false;
        }
        mActiveDataSet = dataSet;
        return true;
    }

    public synchronized boolean deactivateDataSet(DataSet dataSet) {
        if (dataSet == null || dataSet != mActiveDataSet) {
            return false;
        }
        mActiveDataSet = null;
        return true;
    }

    /**
     * An active data set can't be destroyed.
     */
    public synchronized boolean destroyDataSet(DataSet dataSet) {
        return dataSet != null && dataSet != mActiveDataSet;
    }

    synchronized DataSet activeDataSet() {
        return mActiveDataSet;
    }
}
