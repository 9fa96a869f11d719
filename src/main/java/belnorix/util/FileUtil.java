/*
 * Static helpers that move bytes or text between files, streams, strings and Base64, plus string
 * tools for extensions and path names. The stream copiers share one loop: read up to 4096 bytes
 * (characters, for the copy to a PrintWriter) into a buffer, write exactly the count read, and add
 * it to a running total that is returned. They differ in which streams they close afterwards, so
 * callers must check whether a stream they passed in is still usable. Text conversions use the
 * platform default charset.
 */
package belnorix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Base64;

public class FileUtil
{
	/**
	 * Get the extension (excluding the dot) of a filename.
	 * If the filename is null or has no extension, null is
	 * returned.
	 */
	public static String extension(String filename)
	{
		if (filename == null)
			return null;

		int l;
		l = filename.lastIndexOf('.');

		if (l == -1)
			return null;

		String p;
		// The suffix after the last dot is lowercased, so "Archive.TAR.GZ" gives "gz"; "notes."
		// leaves an empty suffix, which the check below turns into null.
		p = filename.substring(l+1).toLowerCase();

		if (p.length() == 0)
			return null;
		else
			return p;
	}

	/**
	 * Normalize a filepath - convert \ to / and remove ../ or similar.
	 * This does not actually validate a file or path.
	 */
	public static String normalizePath(String p)
	{
		if (p == null)
			return "";

		// convert all backslashes to forward slashes
		p = p.replaceAll("\\\\", "/");

		// convert repeated forward slashes to single
		p = p.replaceAll("\\/+", "/");

		// remove segments of dots only, leading ones with the slash after them
		p = p.replaceAll("^(\\.+(\\/|$))+|\\/\\.+(?=\\/|$)", "");

		// remove characters outside the allowed set
		p = p.replaceAll("[^A-Za-z0-9\\/\\.\\-_ @]", "");

		return p;
	}

	/**
	 * return file name part only ("/level1/level2/test.txt" -> "test.txt")
	 * handles Windows path semantics as well (backslash)
	 */
	public static String basename(String f)
	{
		// f must not be null. Both separators are checked in turn, so mixed paths work:
		// "a/b\c.txt" gives "b\c.txt" after the slash step and "c.txt" after the backslash step.
		int p;

		// strip away unix path stuff
		p = f.lastIndexOf('/');
		if (p != -1)
			f = f.substring(p+1);

		// strip away windows path stuff
		p = f.lastIndexOf('\\');
		if (p != -1)
			f = f.substring(p+1);

		// return as is, no path present
		return f;
	}

	/**
	 * get the normalized basename of a path.
	 */
	public static String normalizedBasename(String f)
	{
		// The basename is taken first, so directory parts, including ".." segments, are gone
		// before normalizing: "x/../My File!.txt" gives "My File.txt".
		return (normalizePath(basename(f)));
	}

	

	/**
	 * copy an inputstream to file fields.
	 * returns bytes written.
	 */
	public static Integer inputStream2File(InputStream is, String f) throws IOException
	{
		return inputStream2File(is, new File(f));
	}

	/**
	 * copy an inputstream to file fields.
	 * returns bytes written.
	 */
	public static Integer inputStream2File(InputStream is, File f) throws IOException
	{
		// read from inputstream and write to file
		int len, r = 0;
		// Closing bis at the end also closes the caller's stream is. Closing bos flushes the last
		// partial buffer, and skipping that could leave the file short. FileOutputStream truncates
		// an existing file.
		try (BufferedInputStream bis = new BufferedInputStream(is);
				OutputStream bos = new BufferedOutputStream(new FileOutputStream(f)))
		{
			byte buf[] = new byte[4096];

			// read until done...
			while ((len = bis.read(buf)) != -1)
			{
				bos.write(buf, 0, len);
				r += len;
			}
		}
		return r;
	}


	/**
	 * Copy file to outputstream.
	 * Returns bytes transferred.
	 */
	public static Integer file2outputstream(File f, OutputStream os) throws IOException
	{
		// read from input and write to outputstream
		int len, r = 0;
		// Here the caller's os is closed at the end through bos, so it cannot be written to
		// afterwards; that close also flushes the buffered tail.
		OutputStream bos = new BufferedOutputStream(os);
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f)))
		{
			byte buf[] = new byte[4096];

			// read until done...
			while ((len = bis.read(buf)) != -1)
			{
				bos.write(buf, 0, len);
				r += len;
			}
		}

		// flush and close output stream
		bos.close();
		return r;
	}

	public static String file2string(File f) throws IOException {
		byte[] bytes;
		// readAllBytes loads the whole file into memory, and new String decodes it with the
		// platform default charset.
		try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
			bytes = is.readAllBytes();
		}

		return new String(bytes);
	}

	public static String file2base64(File f) throws IOException{
		byte[] bytes;
		try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
			bytes = is.readAllBytes();
		}

		// Uses the standard Base64 alphabet with padding and no line breaks.
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static String file2base64(String f) throws IOException
	{
		return file2base64(new File(f));
	}

	public static String file2string(String path) throws IOException
	{
		return file2string(new File(path));
	}

	/**
	 * Returns defaultVal both when the file is absent and when reading fails, so callers cannot
	 * tell the two cases apart.
	 */
	public static String file2string(String path, String defaultVal)
	{
		File f = new File(path);
		if (!f.exists())
			return defaultVal;

		try {
			return file2string(f);
		} catch (IOException ex) {
		}

		return defaultVal;
	}

	public static void string2file(String output, File f) throws IOException
	{
		// Opening the FileOutputStream creates or truncates the file; the PrintWriter encodes with
		// the default charset, and close flushes it.
		try (PrintWriter pw = new PrintWriter(new FileOutputStream(f))) {
			pw.write(output);
		}
	}

	public static void string2file(String output, String file) throws IOException
	{
		File f = new File(file);
		string2file(output, f);
	}

	public static void byte2file(byte [] data, File f) throws IOException {
		try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f))) {
			os.write(data);
		}
	}

	public static void byte2file(byte[] data, String f) throws IOException {
		byte2file(data, new File(f));
	}

	public static void char2file(char[] data, File f) throws IOException {
		// OutputStreamWriter without a charset encodes with the platform default.
		try (OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(f))) {
			os.write(data);
		}
	}

	public static void char2file(char []data, String f) throws IOException {
		char2file(data, new File(f));
	}

	public static Integer copy(InputStream is, OutputStream os) throws IOException
	{
		int r = 0;

		BufferedInputStream bis = new BufferedInputStream(is);
		byte buf[] = new byte[1024 * 4];
		int len;

		// Neither stream is closed or flushed here; the caller owns both and must flush os if it
		// buffers.
		while ((len = bis.read(buf)) != -1) {
			os.write(buf, 0, len);
			r += len;
		}
		return r;
	}

	/**
	 * copy inputstream to printwriter - typically used
	 * to dump the content of a servlet includefile back to the client
	 */
	public static Integer copy(InputStream is, PrintWriter pw) throws IOException
	{
		int r = 0;

		// Like the OutputStream version, this leaves both is and pw open and unflushed. The reader
		// decodes with the default charset, also a character split between two reads.
		InputStreamReader isr = new InputStreamReader(is);
		char buf[] = new char[1024 * 4];
		int len;

		while ((len = isr.read(buf)) != -1) {
			pw.write(buf, 0, len);
			r += len;
		}
		return r;
	}

	public static Integer copy2outputstreamNoClose(File f, OutputStream os) throws IOException {
		int r = 0;

		// Only the file stream opened here is closed, so os stays open for more writes; that is
		// the difference from file2outputstream.
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
			byte buf[] = new byte[1024 * 4];
			int len;

			while ((len = bis.read(buf)) != -1) {
				os.write(buf, 0, len);
				r += len;
			}
		}

		return r;
	}

	public static void main(String[] args)
	{
		try
		{
			// Prints bl/abla/test/html: backslashes become slashes, runs of slashes collapse to
			// one, and "/.." is removed.
			System.out.println("Test: " + FileUtil.normalizePath("bl\\\\\\abla///..//test//html"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
