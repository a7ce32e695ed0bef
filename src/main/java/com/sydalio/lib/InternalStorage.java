/*
 * Reads, writes, deletes and inspects whole text files in the app's private files directory
 * through the given Context.
 */
package com.sydalio.lib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class InternalStorage {

    Context context;

    public InternalStorage(Context c) {
        this.context = c;
    }

    public String read(String fileName) {
        // A missing file and a read error both return an empty string.
        String returnString = "";
        try {
            FileInputStream fileInputStream = context.openFileInput(fileName);
            // Sizes the buffer from available() and fills it with a single read call.
            byte[] readBytes = new byte[fileInputStream.available()];
            fileInputStream.read(readBytes);
            fileInputStream.close();
            returnString = new String(readBytes);
        } catch (FileNotFoundException e) {

        } catch (IOException e) {
        }

        return returnString;
    }

    public Boolean write(String fileName, String data) {
        // MODE_PRIVATE replaces any existing content; the other overload passes another mode, such
        // as MODE_APPEND.
        return _write(fileName, data, Context.MODE_PRIVATE);
    }

    public Boolean write(String fileName, String data, int mode) {
        return _write(fileName, data, mode);
    }

    private Boolean _write(String fileName, String data, int mode) {
        Boolean returnBoolean = false;
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = context.openFileOutput(fileName, mode);
            fileOutputStream.write(data.getBytes());
            fileOutputStream.close();
            // True only when the bytes were written and the stream closed without an exception.
            returnBoolean = true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return returnBoolean;
    }

    public Boolean clear(String fileName) {
        return context.deleteFile(fileName);
    }

    public Boolean isExists(String fileName) {
        File file = new File(filePath(fileName));
        return file.exists();
    }

    public long lastModified(String fileName) {
        File file = new File(filePath(fileName));
        // File.lastModified returns 0 for a missing file.
        return file.lastModified();
    }

    private String filePath(String fileName) {
        // Builds the same path that openFileInput and openFileOutput use, from getFilesDir.
        return context.getFilesDir().getAbsolutePath() + "/" + fileName;
    }
}
