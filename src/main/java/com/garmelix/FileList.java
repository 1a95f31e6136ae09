/*
 * Keeps an in-memory map from file name to version number, loaded lazily on first access from
 * files.txt, whose lines hold a name and an integer separated by a space. get reports -1 for
 * unknown names, set changes only the map, and write rewrites the file from the map.
 */
package com.garmelix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileList
{
    private static Map<String, Integer> values = new HashMap<>();
    /**
     * Cleared after the first load attempt, even a failed one, so the file is read at most once
     * per run.
     */
    private static boolean init = true;
    private static String file = "files.txt";

    public static void init()
    {
        if (!init)
            return;

        // A missing file leaves the map empty; a bad number stops parsing but keeps the entries
        // already read.
        try
        {
            List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
            for (String s : lines)
            {
                String[] sp = s.split(" ");
                if (sp.length > 1)
                    values.put(sp[0], Integer.parseInt(sp[1]));
            }
        } catch (IOException | NumberFormatException e)
        {
        }
        init = false;
    }

    public static int get(String key)
    {
        init();
        if (!values.containsKey(key))
            return -1;

        return values.get(key);
    }

    public static void set(String key, int value)
    {
        init();
        values.put(key, value);
    }

    public static void write()
    {
        StringBuilder out = new StringBuilder();

        // Entries follow HashMap order, so lines come out in no fixed order; write errors are
        // ignored.
        for (Map.Entry<String, Integer> ent : values.entrySet())
        {
            out.append(ent.getKey()).append(" ").append(ent.getValue()).append("\r\n");
        }

        try
        {
            Files.write(Paths.get(file), out.toString().getBytes());
        } catch (IOException e)
        {
        }
    }
}
