/*
 * Part of the stand-ins for the album server and the storage bucket (tests and the start only):
 * the albums they serve, one folder each, holding album.json (the album's fields), the data set
 * <albumId>.xml and the videos <target>.mp4.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class AlbumFolders {
    private final File mRoot;

    AlbumFolders(File root) {
        mRoot = root;
    }

    /**
     * The folder whose album.json has the given value under the given field, or null.
     */
    File find(String field, String value) throws IOException {
        File[] folders = mRoot.listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            File json = new File(folder, "album.json");
            if (json.isFile() && value.equals(album(folder).get(field).getAsString())) {
                return folder;
            }
        }
        return null;
    }

    static JsonObject album(File folder) throws IOException {
        String json = new String(Files.readAllBytes(new File(folder, "album.json").toPath()), StandardCharsets.UTF_8);
        return new JsonParser().parse(json).getAsJsonObject();
    }
}
