/*
 * Backs the preferences with a file through the shared cache manager: pull replaces the whole
 * in-memory object with the contents of the file named by fileName, and push writes the current
 * object to that file.
 */
package eu.midetec.engine.preferences;

import com.google.gson.JsonObject;

import eu.midetec.engine.cache.JSCacheManager;

public class JSSavablePreferences extends JSPreferences {
    protected JSCacheManager cacheManager;
    protected String fileName;

    public JSSavablePreferences(JsonObject jsonObject, String fileName) {
        super(jsonObject);
        this.fileName = fileName;
        cacheManager = JSCacheManager.sharedInstance();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public void pull() {
        setJsonObject(cacheManager.readFileAsJsonObject(fileName));
    }

    @Override
    public void push() {
        cacheManager.writeToFile(fileName, jsonObject);
    }
}
