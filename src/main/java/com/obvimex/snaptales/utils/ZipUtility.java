/*
 * Streams a zip's entries one by one into a folder, flattening their paths, and logs each file
 * written.
 */
package com.obvimex.snaptales.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

public class ZipUtility {

    /**
     * Unpacks the album's zip into dir. Entries are written by their file name alone, so the data
     * set lands as dir/<albumId>.xml whatever folders the zip holds.
     */
    public static void unpackZip(File zipFile, File dir, String albumId) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            // Directory entries are skipped, since names are flattened and no folders are made.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Entries with the same file name in different folders write the same file. The
                // later one wins, because FileOutputStream truncates the file.
                File file = new File(dir, new File(entry.getName()).getName());
                try (OutputStream out = new FileOutputStream(file)) {
                    // zip.read stops at the end of the current entry, so each file gets only its
                    // own bytes.
                    for (int read = zip.read(buffer); read != -1; read = zip.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                }
                Timber.d("Album " + albumId + ": unpacked " + file.getName());
            }
        }
    }
}
