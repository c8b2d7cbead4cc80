/*
 * Takes a multipart form POST with an XML document and an XSLT stylesheet, each either uploaded or
 * given as an http or https URL, and writes the transform result as the response body. doPost
 * parses the parts, and isFileItemsValid sets four source flags and accepts only one source per
 * document. Each document is then saved to a temporary file, from the upload or fetched through
 * FileUtils, and handed to XsltTransform. The flags and the response writer live in instance
 * fields that these methods share within one request; errors are logged and their stack traces
 * printed into the response. GET requests are forwarded to the root path.
 */
package se.sylavik;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import se.sylavik.utils.FileUtils;
import se.sylavik.utils.XsltTransform;

// Each request keeps its writer and choices in the fields, so the single thread
// model has the container give concurrent requests instances of their own
public class XsltTransformServlet extends HttpServlet implements SingleThreadModel {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(XsltTransformServlet.class.getName());

	/**
	 * Form field names the page posts: the URL fields are read as form text, the file fields as
	 * uploads.
	 */
	private static final String XmlUrlFormFieldName = "xmlUrl";
	private static final String XmlFileFormFieldName = "xmlFile";
	private static final String XsltUrlFormFieldName = "xsltUrl";
	private static final String XsltFileFormFieldName = "xsltFile";
	// System property that lets URLs on this machine and its networks be fetched
	private static final String AllowInternalHostsProperty = "se.sylavik.allowInternalHosts";

	/**
	 * Set at the start of each doPost and used by handleException, so errors are written to the
	 * current response.
	 */
	private PrintWriter out = null;

	/**
	 * Which source each document comes from; valid only after isFileItemsValid has run for the
	 * current request, which also resets them.
	 */
	private boolean useXsltFile = false;
	private boolean useXsltUrl = false;
	private boolean useXmlFile = false;
	private boolean useXmlUrl = false;

	private FileUtils fileUtils = new FileUtils();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A GET carries no form data, so the request is handed on to the root path.
		RequestDispatcher index = request.getRequestDispatcher("/");
		index.forward(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		out = response.getWriter();

	    List<FileItem> items = null;
		DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload( diskFileItemFactory );

		File xmlFile = null;
		File xsltFile = null;

		try {
			// Parsing throws for a request that isn't multipart; the outer catch then prints the
			// trace into the response.
			items = upload.parseRequest(request);

			// The flags read below are set by this call, so it must come first; when it passes,
			// exactly one source per document is set, so each else branch can assume the URL
			// field.
			if (isFileItemsValid(items)) {
				if (useXmlFile) {
					log.info("useXmlFile");
					xmlFile = saveATemporaryFileFromAFileItem(getFileItemWithFieldName(XmlFileFormFieldName, items));
				} else {
					log.info("useXmlUrl");
					xmlFile = saveFileFromUrlInFileItem(getFileItemWithFieldName(XmlUrlFormFieldName, items));
				}

				if (useXsltFile) {
					log.info("useXsltFile");
					xsltFile = saveATemporaryFileFromAFileItem(getFileItemWithFieldName(XsltFileFormFieldName, items));
				} else {
					log.info("useXsltUrl");
					xsltFile = saveFileFromUrlInFileItem(getFileItemWithFieldName(XsltUrlFormFieldName, items));
				}

				// An inner catch reports a transform error while the finally still deletes both
				// files.
				try {
					out.print(XsltTransform.transform(new StreamSource(xmlFile), new StreamSource(xsltFile)));
				} catch (Throwable t) {
					handleException(t);
				}
			} else {
				out.print("not valid");
			}
		} catch (Throwable t) {
			handleException(t);
		} finally {
			// The saved documents are only needed for the transform
			for (File file : new File[] { xmlFile, xsltFile }) {
				if (file != null) {
					file.delete();
				}
			}
		}

	}

	private File saveATemporaryFileFromAFileItem(FileItem fileItem) {
		// Form fields and empty uploads give null instead of a file.
		if (!fileItem.isFormField() && (fileItem.getSize() > 0)) {
			log.info(fileItem.getName() + " isInMemory" + fileItem.isInMemory());
			log.info(fileItem.getName() + " getContentType" + fileItem.getContentType());
			log.info(fileItem.getName() + " getSize in Bytes" + fileItem.getSize());

			try {
				// A temporary file of its own, as two uploads can have the same name
				File file = File.createTempFile(fileUtils.createRandomFileName(), null);
				fileItem.write(file);
				log.info("fileItem.write(" + file.toString() + ");");
				return file;
			} catch (Throwable t) {
				// A write failure is printed into the response and yields null, so the caller goes
				// on without a file.
				handleException(t);
				return null;
			}
		} else {
			return null;
		}
	}

	private FileItem getFileItemWithFieldName(String fieldName, List<FileItem> fileItems) {
		for (FileItem fileItem : fileItems) {
			// The first part with this name wins; null comes back when none matches.
			if (fileItem.getFieldName().equals(fieldName)) {
				return fileItem;
			}
		}
		return null;
	}

	private File saveFileFromUrlInFileItem(FileItem fileItem) throws MalformedURLException, IOException {
		// The field's text is the URL; a malformed one throws MalformedURLException, which
		// doPost's catch reports.
		URL url = new URL(fileItem.getString());
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new MalformedURLException("Unsupported protocol: " + protocol);
		}
		// Boolean.getBoolean is true only when the system property is set to "true", ignoring
		// case; otherwise every address the host resolves to is checked, so one internal address
		// among several rejects the URL.
		if (!Boolean.getBoolean(AllowInternalHostsProperty)) {
			for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
				if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
						|| (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
					throw new MalformedURLException("Unsupported host: " + url.getHost());
				}
			}
		}
		return fileUtils.createTempFileWithContentsFromURL(url);
	}

	private boolean isFileItemsValid(List<FileItem> fileItems) {
		// Reset first, since the instance serves more than one request and earlier flags would
		// otherwise carry over.
		useXsltFile = false;
		useXsltUrl = false;
		useXmlFile = false;
		useXmlUrl = false;

		for (FileItem fileItem : fileItems) {
			if (fileItem.isFormField() && fileItem.getFieldName().equals(XmlUrlFormFieldName) && !fileItem.getString().equals("") && !fileItem.getString().equals("http://")) {
				log.info("useXmlUrl = true");
				useXmlUrl = true;
			} else if (fileItem.isFormField() && fileItem.getFieldName().equals(XsltUrlFormFieldName) && !fileItem.getString().equals("") && !fileItem.getString().equals("http://")) {
				log.info("useXsltUrl = true");
				useXsltUrl = true;
			} else if (!fileItem.isFormField() && fileItem.getFieldName().equals(XmlFileFormFieldName) && (fileItem.getSize() > 0)) {
				log.info("useXmlFile = true");
				useXmlFile = true;
			} else if (!fileItem.isFormField() && fileItem.getFieldName().equals(XsltFileFormFieldName) && (fileItem.getSize() > 0)) {
				log.info("useXsltFile = true");
				useXsltFile = true;
			}
		}

		// Accepted only when each document has exactly one source: both files, both URLs, XML file
		// with XSLT URL, or XML URL with XSLT file; giving both xmlUrl and xmlFile falls through
		// to false.
		if (useXmlFile && useXsltFile && !useXmlUrl && !useXsltUrl) {
			return true;
		} else if (!useXmlFile && !useXsltFile && useXmlUrl && useXsltUrl) {
			return true;
		} else if (useXmlFile && !useXsltFile && !useXmlUrl && useXsltUrl) {
			return true;
		} else if (!useXmlFile && useXsltFile && useXmlUrl && !useXsltUrl) {
			return true;
		} else {
			return false;
		}
	}

	private void handleException(Throwable t) {
		// The stack trace goes into the response body, after any output already printed.
		log.warning(t.getMessage());
		t.printStackTrace(out);
	}

}
