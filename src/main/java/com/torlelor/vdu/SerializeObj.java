package com.torlelor.vdu;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the app's private data files, and turns Serializable lists into a text that
 * can be stored in them.
 */
public class SerializeObj {

    /**
     * Replaces any earlier file of that name; a failed write is only logged.
     */
    public static void WriteSettings(Context context, String text, String fileName) {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("SerializeObj", "write " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Returns the file's text, or "" when the file is missing or cannot be read.
     */
    public static String ReadSettings(Context context, String fileName) {
        // A missing file throws FileNotFoundException, an IOException, so it also gives "".
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int n;
            while ((n = in.read(data)) > 0)
                buffer.write(data, 0, n);
            // Bytes are joined before decoding so a UTF-8 character split across two reads is
            // decoded whole.
            return buffer.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Java serialization in Base64, on one line; null when the object cannot be written.
     */
    public static String objectToString(Serializable object) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeObject(object);
            out.close();
            // NO_WRAP adds no line breaks, so the text stays on one line.
            return Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e("SerializeObj", "objectToString: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reverses objectToString; null when the text is not such an object.
     */
    public static Object stringToObject(String text) {
        // Malformed Base64 makes decode throw IllegalArgumentException, caught with the rest.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            Log.e("SerializeObj", "stringToObject: " + e.getMessage());
            return null;
        }
    }
}
