/*
 * Checks that blank lines and entries without a version read as -1, that set stores a version, and
 * that write rewrites files.txt in the working directory with only versioned entries.
 */
package com.garmelix;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class FileListTest
{
    @Test
    public void getSetAndWrite() throws Exception
    {
        Files.write(Paths.get("files.txt"), "\r\nb.txt\r\n".getBytes());
        assertEquals(-1, FileList.get("a.txt"));
        assertEquals(-1, FileList.get("b.txt"));
        FileList.set("a.txt", 3);
        assertEquals(3, FileList.get("a.txt"));
        FileList.write();
        assertEquals("a.txt 3\r\n", new String(Files.readAllBytes(Paths.get("files.txt"))));
    }
}
