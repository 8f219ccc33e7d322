/*
 * Packs a zip with a directory entry, data/a1.xml and ../escape.dat, then unpacks it with
 * ZipUtility.unpackZip: each file must land directly in the target folder under its last name
 * segment, and nothing may be written beside that folder.
 */
package com.obvimex.snaptales.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilityTest {

    @Test
    public void entriesLandInTheFolderByTheirNameAlone() throws Exception {
        File dir = Files.createTempDirectory("album").toFile();
        File zip = new File(dir, "album.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("data/"));
            out.putNextEntry(new ZipEntry("data/a1.xml"));
            out.write("<QCARConfig/>".getBytes());
            out.putNextEntry(new ZipEntry("../escape.dat"));
            out.write("x".getBytes());
        }
        File target = new File(dir, "target");
        target.mkdir();

        ZipUtility.unpackZip(zip, target, "a1");

        assertEquals("<QCARConfig/>", new String(Files.readAllBytes(new File(target, "a1.xml").toPath())));
        // The ../ entry stays inside target with its one byte, and the parent dir never receives
        // it.
        assertEquals(1, new File(target, "escape.dat").length());
        assertFalse(new File(dir, "escape.dat").exists());
    }
}
