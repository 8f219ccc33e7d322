/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * A data set reads its targets' names and sizes from the data-set XML file.
 */
package com.qualcomm.vuforia;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DataSet {
    public static final class STORAGE_TYPE {
        public static final int STORAGE_ABSOLUTE = 2;
    }

    private final List<Trackable> mTrackables = new ArrayList<Trackable>();
    private boolean mLoaded;

    DataSet() {
    }

    /**
     * Only absolute paths are read here. Fails on a missing or malformed file, or one without
     * targets.
     */
    public synchronized boolean load(String path, int storageType) {
        // Only the XML's ImageTarget names and sizes are read here; the .dat file that a Vuforia
        // data set keeps beside the XML is never opened or checked.
        if (storageType != STORAGE_TYPE.STORAGE_ABSOLUTE || mLoaded) {
            return false;
        }
        List<Trackable> trackables = new ArrayList<Trackable>();
        try (InputStream in = new FileInputStream(path)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ImageTarget".equals(parser.getName())) {
                    String[] size = parser.getAttributeValue(null, "size").trim().split("\\s+");
                    trackables.add(new Trackable(parser.getAttributeValue(null, "name"),
                            Float.parseFloat(size[0]), Float.parseFloat(size[1])));
                }
            }
        } catch (Exception e) {
            return false;
        }
        if (trackables.isEmpty()) {
            return false;
        }
        mTrackables.addAll(trackables);
        mLoaded = true;
        return true;
    }

    synchronized boolean isLoaded() {
        return mLoaded;
    }

    public synchronized int getNumTrackables() {
        return mTrackables.size();
    }

    public synchronized Trackable getTrackable(int index) {
        return mTrackables.get(index);
    }
}
