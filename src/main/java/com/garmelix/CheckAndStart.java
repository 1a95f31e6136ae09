/*
 * Shows a small SWT status window, downloads a manifest of file names and version numbers from the
 * update URL, and fetches each listed file whose version is newer than the one recorded locally.
 * After that it launches the main program. Local versions come from FileList, which reads the same
 * manifest format from files.txt in the working directory. The server manifest replaces that file
 * only after every download succeeds. Any failure during checking or downloading is shown in the
 * label, and the program is started anyway.
 */
package com.garmelix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CheckAndStart
{
    private static String server = "updates.vendor.example";
    /**
     * The url system property overrides this base; the manifest and every file are fetched by
     * appending their names to it, so it needs a trailing slash.
     */
    private static String url = System.getProperty("url", "https://reports.vendor.example/handset/");
    
	public static Display display = new Display();
	public static Shell check = null; 
	public static Label status = null;

	@SuppressWarnings("deprecation")
    public static void main(String[] args) throws IOException, InterruptedException
	{
	    check = new Shell(display, SWT.CLOSE);
	    check.setText("Northwind Devices, Inc.");
	    Rectangle rect = display.getClientArea();
	    // On a 1920x1080 client area this places the window at x 810, y 540.
	    check.setBounds((rect.width / 2) - 150, rect.height / 2, 400, 165);
	    
	    status = new Label(check, SWT.NONE);
	    status.setBounds(15, 10, 280, 35);
	    
	    status.setText("Checking for updates...");
	    // Each empty readAndDispatch loop drains pending events so the label repaints before the
	    // next blocking network call.
	    check.open();
	    while (display.readAndDispatch());
	    
	    try
	    {
	        String content;
    	    try (InputStream stream = new URL(url + "files.txt").openStream())
    	    {
    	        content = IOUtils.toString(stream);
    	    }
    	    
    	    // Manifest lines are split on CRLF; a line without a space-separated version is
    	    // skipped, and a non-numeric version throws and aborts the whole check.
    	    String[] lines = content.split("\r\n");
    	    
    	    List<String> toGet = new LinkedList<>();
    
    	    // Collect every file whose server version is newer than the local one
    	    for (String line : lines)
    	    {
    	        String[] kv = line.split(" ");
    	        if (kv.length > 1)
    	        {
        	        // FileList returns -1 for unknown names, so any new file with a non-negative
        	        // version is fetched; names resolving outside the working directory are
        	        // ignored.
        	        if (isInsideBase(kv[0]) && FileList.get(kv[0]) < Integer.parseInt(kv[1].trim()))
        	        {
        	            toGet.add(kv[0]);
        	        }
    	        }
    	    }
    	    
    	    if (toGet.size() > 0)
    	    {
    	        int pos = 1, size = toGet.size();
    	        for (String s : toGet)
    	        {
    	            status.setText("Downloading file " + pos + " of " + size);
    	            while (display.readAndDispatch());
                    File newFile = new File(s);
                    File dir = newFile.getAbsoluteFile().getParentFile();
                    if (!dir.exists())
                        dir.mkdirs();
                    
                    // Download next to the old file first, so a failed download leaves it in place
                    File part = new File(s + ".part");
                    try (InputStream input = new URL(url + s).openStream())
                    {
                        Files.copy(input, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    
                    // Files.move is called without REPLACE_EXISTING, so the old file must be
                    // removed first or the move would fail.
                    if (newFile.exists())
                        newFile.delete();
                    Files.move(part.toPath(), newFile.toPath());
                    
                    ++pos;
    	        }
    
                // A failed download skips this write, so the local list stays old and files
                // already replaced are fetched again on the next run.
                Files.write(Paths.get("files.txt"), content.getBytes());
    	    }
	    } 
	    catch (Exception e)
	    {
            // Execution continues to the launch below with whatever files are present.
            status.setText("Error connecting to server");
            while (display.readAndDispatch());
	        e.printStackTrace();
	    }

        status.setText("Starting program");
        while (display.readAndDispatch());
	    Runtime.getRuntime().exec("jre7/bin/javaw.exe -jar Test.jar");
	}

	private static boolean isInsideBase(String name)
	{
	    try
	    {
	        Path base = Paths.get("").toAbsolutePath().normalize();
	        Path target = base.resolve(name).normalize();
	        // "../x" normalizes above the base and "." equals it, so both give false, while
	        // "lib/a.jar" gives true.
	        return target.startsWith(base) && !target.equals(base);
	    }
	    catch (InvalidPathException e)
	    {
	        return false;
	    }
	}
}
