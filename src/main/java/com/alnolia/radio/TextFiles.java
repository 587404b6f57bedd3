/*
 * Reads a whole file into a String and writes a String over a file, both as UTF-8.
 * try-with-resources closes each stream, even when a read or write fails.
 */
package com.alnolia.radio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Reads and writes the app's small UTF-8 files whole: the cache maps and the playlists.
 */
final class TextFiles {
    static String read(File file) throws IOException {
        // The buffer is sized from the length when the file is opened, and the cast to int limits
        // it to small files. readFully throws EOFException if fewer bytes arrive.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new String(data, "UTF-8");
    }

    static void write(File file, String text) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(text);
        }
    }
}
