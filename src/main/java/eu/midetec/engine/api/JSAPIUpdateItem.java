/*
 * Parses an update description into File entries, one per element of its "files" array. Each File
 * holds a name, a wanted local extension, a last-modification number and a derived local file
 * name. setJsonObject runs from the JSJsonItem constructor, so creating an item or a File parses
 * it once. A null from JsonUtils for "files" gives an empty list.
 */
package eu.midetec.engine.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.midetec.engine.utils.JsonUtils;

import java.util.ArrayList;

public class JSAPIUpdateItem extends JSJsonItem {

    public JsonArray files;
    /**
     * One File per array element, in array order; getFiles returns this list itself.
     */
    private ArrayList<File> filesList;

    public static final String KEY_FILES = "files";

    public JSAPIUpdateItem(JsonObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void setJsonObject(JsonObject jsonObject) {
        super.setJsonObject(jsonObject);

        // Parsing json objects into more accessible and comfortable JSON arrays.
        this.files = JsonUtils.getJsonArray(jsonObject, KEY_FILES);

        if (files == null) {
            this.files = new JsonArray();
        }

        this.filesList = buildFileList(this.files);
    }

    private static ArrayList<File> buildFileList(JsonArray jsonFiles) {
        ArrayList<File> files = new ArrayList<>();

        for (int i = 0; i < jsonFiles.size(); i++) {
            // Each element must be a JSON object, or getAsJsonObject throws.
            File file = new File(jsonFiles.get(i).getAsJsonObject());

            files.add(file);
        }

        return files;
    }

    public ArrayList<File> getFiles() {
        return filesList;
    }

    /**
     * File exists in a file array in the root. This class holds values for information about the file.
     */
    public static class File extends JSJsonItem {

        public String name;
        public String desiredLocalExtension;
        public int lastModification;
        private String desiredFileName;

        public static final String KEY_NAME = "name";
        public static final String KEY_DESIRED_LOCAL_EXTENSION = "desired_local_extension";
        public static final String KEY_LAST_MODIFICATION = "last_modification";

        public File(JsonObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void setJsonObject(JsonObject jsonObject) {
            super.setJsonObject(jsonObject);

            this.name                   = JsonUtils.getString(jsonObject, KEY_NAME);
            this.desiredLocalExtension  = JsonUtils.getString(jsonObject, KEY_DESIRED_LOCAL_EXTENSION);
            this.lastModification       = JsonUtils.getInt(jsonObject, KEY_LAST_MODIFICATION);
            this.desiredFileName        = buildDesiredFileName(this.name, this.desiredLocalExtension);
        }

        /**
         * The name must contain a dot, or substring(-1) throws. An empty desired extension keeps
         * the server's, so "map.bin" with "" stays "map.bin". A leading dot is added when missing,
         * so "map.bin" with "db" or ".db" gives "map.db".
         */
        private static String buildDesiredFileName(String serverFileName, String desiredExtension) {
            String serverFileNameExtension = serverFileName.substring(serverFileName.lastIndexOf("."));
            String extensionString = desiredExtension.isEmpty() ? serverFileNameExtension : desiredExtension;

            if (!extensionString.startsWith(".")) {
                extensionString = "." + extensionString;
            }
            // Only the final extension is swapped:
            // "a.bin.bin" with "db" gives "a.bin.db".
            return serverFileName.substring(0, serverFileName.lastIndexOf(".")) + extensionString;
        }

        public String getDesiredFileName() {
            return desiredFileName;
        }
    }
}
