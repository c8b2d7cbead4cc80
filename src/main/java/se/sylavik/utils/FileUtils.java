package se.sylavik.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.logging.Logger;

public class FileUtils {

	private Logger log = Logger.getLogger(FileUtils.class.getName());

	// Creates a temp file with the contents of the given url
	public File createTempFileWithContentsFromURL(URL url) throws IOException {
		log.info("createTempFileWithContentsFromURL: Url" + url);

		return this.createTempFileWithContentsFromURL(url, null);
	}

	// Creates a temp file with the contents of the given url and stores it in
	// the given directory
	public File createTempFileWithContentsFromURL(URL url, File tempDirectory) throws IOException {
		log.info("createTempFileWithContentsFromURL: Url" + url + ", File:" + tempDirectory);

		// Creating a temporary file
		File tmpFile = File.createTempFile(createRandomFileName(), null, tempDirectory);

		// Reading the contents of the URL into a string and putting it in the
		// temporary file, byte for byte so that the document's own encoding holds
		try (FileWriter fileWriter = new FileWriter(tmpFile, StandardCharsets.ISO_8859_1); InputStream urlStream = url.openStream()) {
			String tmpContents = convertInputStreamToString(urlStream);
			fileWriter.write(tmpContents);
		} catch (IOException e) {
			tmpFile.delete();
			throw e;
		}

		// setting file for automatic deletion on exit
		tmpFile.deleteOnExit();

		return tmpFile;
	}

	// Converts the given InputStream to a String, one char for each byte
	public String convertInputStreamToString(InputStream inputStream) throws IOException {
		StringBuilder output = new StringBuilder("");

		InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

		String row;
		while ((row = bufferedReader.readLine()) != null) {
			output.append(row);
			output.append("\n");
		}

		return output.toString();
	}

	// Creates a file name from the current time in milliseconds
	public String createRandomFileName() {
		String randomFileName = new Long(new Date().getTime()).toString();
		log.info("createRandomFileName:" + randomFileName);
		return randomFileName;
	}

	// Converts a String object to a InputStream object
	public InputStream convertStringToInputStream(String string) {
		InputStream result = null;

		result = new ByteArrayInputStream(string.getBytes());

		if (result == null) {
			result = new ByteArrayInputStream("".getBytes());
		}

		return result;
	}
}
