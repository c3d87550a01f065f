/*
 * Reads and writes a JSONObject as a text file, given its full path. Loading returns null when the
 * path is not an existing regular file, and also when reading or parsing fails, after passing the
 * exception to ErrorReporter. Saving returns false for a null object or on any exception, and true
 * once the JSON text has been written as UTF-8.
 */
package com.alnoro.freeprints.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class JsonFileUtils {

    /**
     * 加载本地json文件
     *
     * @param pathname 文件全路径
     */
    public static JSONObject getJSONFormFile(String pathname) {
        JSONObject jsonObject = null;

        InputStreamReader inputReader = null;
        String content = null;
        try {
            File file = new File(pathname);
            if (!file.exists() || !file.isFile()) {
                return null;
            }

            FileInputStream fis = new FileInputStream(file);
            // No charset is named, so the bytes are decoded with the platform default charset.
            inputReader = new InputStreamReader(fis);

            BufferedReader bufReader = new BufferedReader(inputReader);
            StringBuilder Result = new StringBuilder();

            String line;
            while ((line = bufReader.readLine()) != null) Result.append(line + "\n");

            content = Result.toString();
            jsonObject = new JSONObject(content);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        } finally {
            // Closing the reader also closes the wrapped FileInputStream. The reader is null only
            // when the method returned early or the file could not be opened.
            if (null != inputReader) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    ErrorReporter.error(e.toString() + "  " + content);
                }
            }
        }
        return jsonObject;
    }

    /**
     * @param pathname   文件全路径
     * @param jsonObject 要存储的对象
     */
    public static boolean saveJSONToFile(String pathname, JSONObject jsonObject) {
        if (jsonObject == null) return false;

        try {
            File file = new File(pathname);

            // An existing file is deleted and recreated empty first. FileUtils.write then creates
            // any missing parent directories and replaces the content.
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            FileUtils.write(file, jsonObject.toString(), "UTF-8");
            return true;
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return false;
    }

}
