/*
 * Integration tests for the transform servlet, run against a real Jetty server. The server listens
 * on a loopback port picked by the system and holds a /docs context that serves fixed documents,
 * with the application from src/main/webapp behind it. Each test posts a multipart form to
 * /transform through one shared HttpClient and checks the text body it gets back. start must run
 * before any test, because the tests read the shared server, client and base address. The two
 * static futures hold one request in the middle of its fetch while another request runs.
 */
package se.sylavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the application from src/main/webapp in Jetty, beside a context /docs
// that serves the test's documents over http
public class XsltTransformServletTest {
	/**
	 * Declares ISO-8859-1 and holds a non-ASCII character, so RESULT only matches if that encoding
	 * survives upload, fetch and response.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><books><book>Dune</book><book>\u00c9mile</book></books>";
	private static final String XSLT = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:output method=\"text\"/><xsl:template match=\"/\">"
			+ "<xsl:for-each select=\"books/book\"><xsl:value-of select=\".\"/>;</xsl:for-each>"
			+ "</xsl:template></xsl:stylesheet>";
	private static final String RESULT = "Dune;\u00c9mile;";

	/**
	 * Port 0 lets the system choose a free port, which is read back into base once the server has
	 * started.
	 */
	private static Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	private static HttpClient client = new HttpClient();
	private static String base;
	// A fetch of /docs/slow.xml tells it has begun and waits to be let go
	private static CompletableFuture<Void> slowFetchBegun = new CompletableFuture<>();
	/**
	 * Each future completes only once, so after the concurrency test has run, later fetches of
	 * slow.xml would no longer wait.
	 */
	private static CompletableFuture<Void> slowFetchLetGo = new CompletableFuture<>();

	@BeforeClass
	public static void start() throws Exception {
		ContextHandler docs = new ContextHandler("/docs");
		docs.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
				if (target.equals("/slow.xml")) {
					slowFetchBegun.complete(null);
					slowFetchLetGo.join();
				}
				// Any target not ending in .xml gets the stylesheet, so /docs/list.xsl returns
				// XSLT.
				response.getWriter().print(target.endsWith(".xml") ? XML : XSLT);
				// Marking the request handled stops HandlerList from passing /docs requests on to
				// the webapp.
				baseRequest.setHandled(true);
			}
		});
		// If basedir is unset, File treats the path as relative to the working directory.
		String webapp = new File(System.getProperty("basedir"), "src/main/webapp").getPath();
		server.setHandler(new HandlerList(docs, new WebAppContext(webapp, "/")));
		System.setProperty("se.sylavik.allowInternalHosts", "true");
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		client.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.stop();
		server.stop();
	}

	// Posts the fields as the form does: names ending in File as uploads, all
	// under the same file name; text in ISO-8859-1 both ways
	private static String post(String... fields) throws Exception {
		MultiPartContentProvider form = new MultiPartContentProvider();
		// Fields come as name and value pairs, so an odd count would index past the array.
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i].endsWith("File")) {
				form.addFilePart(fields[i], "document", new StringContentProvider(fields[i + 1], StandardCharsets.ISO_8859_1), null);
			} else {
				form.addFieldPart(fields[i], new StringContentProvider(fields[i + 1]), null);
			}
		}
		// Closing the provider ends the multipart body, which must happen before it is sent.
		form.close();
		return new String(client.POST(base + "/transform").content(form).send().getContent(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void getShowsTheForm() throws Exception {
		String page = client.GET(base + "/transform").getContentAsString();
		for (String field : new String[] { "xmlUrl", "xmlFile", "xsltUrl", "xsltFile" }) {
			assertTrue(page, page.contains("name=\"" + field + "\""));
		}
	}

	@Test
	public void transformsUploadedFiles() throws Exception {
		assertEquals(RESULT, post("xmlUrl", "http://", "xsltUrl", "http://", "xmlFile", XML, "xsltFile", XSLT));
	}

	@Test
	public void transformsFetchedUrls() throws Exception {
		assertEquals(RESULT, post("xmlUrl", base + "/docs/books.xml", "xsltUrl", base + "/docs/list.xsl"));
	}

	@Test
	public void answersConcurrentRequestsEachWithItsOwnResult() throws Exception {
		// An exception is returned as text, so a failure shows up in the assertEquals message.
		CompletableFuture<String> slow = CompletableFuture.supplyAsync(() -> {
			try {
				return post("xmlUrl", base + "/docs/slow.xml", "xsltFile", XSLT);
			} catch (Exception e) {
				return e.toString();
			}
		});
		// Blocks until the server is inside the slow fetch, so the next request overlaps the first
		// one.
		slowFetchBegun.join();
		assertEquals("not valid", post("xmlUrl", "http://", "xsltUrl", "http://"));
		slowFetchLetGo.complete(null);
		// Still gets the full result after another request has finished in between, showing that
		// the two requests do not share results.
		assertEquals(RESULT, slow.get());
	}

	@Test
	public void transformsAFileWithAUrl() throws Exception {
		assertEquals(RESULT, post("xmlFile", XML, "xsltUrl", base + "/docs/list.xsl"));
		assertEquals(RESULT, post("xmlUrl", base + "/docs/books.xml", "xsltFile", XSLT));
	}

	@Test
	public void answersNotValidForADocumentGivenTwiceOrNotAtAll() throws Exception {
		assertEquals("not valid", post("xmlUrl", "http://", "xsltUrl", "http://"));
		assertEquals("not valid", post("xmlUrl", base + "/docs/books.xml", "xmlFile", XML, "xsltFile", XSLT));
	}

	@Test
	public void refusesAUrlThatIsNotHttpOrOnThisMachine() throws Exception {
		String body = post("xmlUrl", "file:///dev/null", "xsltFile", XSLT);
		assertTrue(body, body.startsWith("java.net.MalformedURLException: Unsupported protocol: file\n"));
		// Clearing the property makes loopback URLs refused; finally restores it so that later
		// tests can still fetch.
		System.clearProperty("se.sylavik.allowInternalHosts");
		try {
			body = post("xmlUrl", base + "/docs/books.xml", "xsltFile", XSLT);
		} finally {
			System.setProperty("se.sylavik.allowInternalHosts", "true");
		}
		assertTrue(body, body.startsWith("java.net.MalformedURLException: Unsupported host: 127.0.0.1\n"));
	}

	@Test
	public void answersTheStackTraceOfAStylesheetThatDoesNotCompile() throws Exception {
		// Swapping value-of for an unknown instruction makes the stylesheet fail to compile, and
		// the body is then the exception's stack trace.
		String body = post("xmlFile", XML, "xsltFile", XSLT.replace("xsl:value-of", "xsl:bogus"));
		assertTrue(body, body.startsWith("javax.xml.transform.TransformerConfigurationException: "));
		assertTrue(body, body.contains("at se.sylavik.utils.XsltTransform.transform("));
	}
}
