/*
 * Tests for OFAILocalNER, run against a Sesame server that is started as a child process for the
 * whole class. Each document carries its id in a zero-length DocId annotation in "Original
 * markups". The resource queries the "localner" repository and marks the returned names in the
 * text as Place annotations with a country feature. The tests compare those annotations, in
 * document order, with expected name=country lists. They cover the ignoreCase and wholeWordsOnly
 * switches, longer names that begin with shorter ones, a query read from a file URL, and documents
 * without an id.
 */
package at.ofai.gate.localner;

import static at.ofai.gate.GateTestSupport.*;
import static org.junit.Assert.*;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.ProcessingResource;
import gate.Utils;
import gate.creole.ExecutionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** OFAILocalNER against the real Sesame server, started by the README's sesame-server.sh. */
public class OFAILocalNERTest {

  /**
   * Child process running the script, stopped once all tests have finished.
   */
  private static Process server;
  private static URL serverURL;

  @BeforeClass
  public static void startServerAndLoadPlugin() throws Exception {
    // Opening a socket on port 0 lets the operating system pick a free port. The socket is closed
    // again so that the server can bind to that port.
    int port;
    try(ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    File script = new File(projectFolder("002_localner/sesame-server.sh").toURI());
    // Stderr is merged into stdout so the loop below reads both from one stream. The second
    // argument is a fresh temporary directory.
    server = new ProcessBuilder("bash", script.getPath(), String.valueOf(port),
        Files.createTempDirectory("sesame").toString()).redirectErrorStream(true).start();
    BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // Blocks until the script reports that it is ready, echoing its earlier output. Only after
    // this is the server URL set.
    for(String line = output.readLine(); !line.startsWith("Sesame server ready"); line = output.readLine()) {
      System.out.println(line);
    }
    serverURL = new URL("http://127.0.0.1:" + port + "/openrdf-sesame");
    registerPlugin("002_localner");
  }

  @AfterClass
  public static void stopServer() throws Exception {
    // waitFor makes sure the server process has ended before the class finishes.
    server.destroy();
    server.waitFor();
  }

  private static ProcessingResource localNER(String query) throws Exception {
    FeatureMap params = Utils.featureMap("sesameServerURL", serverURL, "docIdAnnSet", "Original markups",
        "sesameRepositoryID", "localner", "annotationType", "Place",
        "docIdAnnType", "DocId", "docIdFeature", "id");
    // Without a queryString the resource must take its query from queryFileURL, which the file-URL
    // test sets.
    if(query != null) params.put("queryString", query);
    return (ProcessingResource) Factory.createResource("at.ofai.gate.localner.OFAILocalNER", params);
  }

  private static String exampleQuery() throws Exception {
    return new String(Files.readAllBytes(
        new File(projectFolder("002_localner/sesame/example-query.sparql").toURI()).toPath()), "UTF-8");
  }

  private static Document withId(String id, String text) throws Exception {
    Document document = newDocument(id, text);
    // Zero-length annotation at offset 0 that holds the document id in its id feature, where the
    // parameters of localNER tell the resource to look.
    document.getAnnotations("Original markups").add(0L, 0L, "DocId", Utils.featureMap("id", id));
    return document;
  }

  /** Each Place annotation as text=country, in document order. */
  private static List<String> places(Document document) {
    List<String> found = new ArrayList<String>();
    for(Annotation place : Utils.inDocumentOrder(document.getAnnotations().get("Place"))) {
      found.add(Utils.stringFor(document, place) + "=" + place.getFeatures().get("country"));
    }
    return found;
  }

  @Test
  public void eachDocumentGetsTheValuesOfItsOwnQuery() throws Exception {
    ProcessingResource pr = localNER(exampleQuery());
    Document first = withId("doc1", "From Vienna to Graz, not Paris.");
    Document second = withId("doc2", "Paris, not Vienna.");
    runPipeline(pr, first, second);
    // The same query gives different names for each document: Paris is not marked in doc1, and
    // Vienna is not marked in doc2. So the results depend on each document's id.
    assertEquals("[Vienna=Austria, Graz=Austria]", places(first).toString());
    assertEquals("[Paris=France]", places(second).toString());
    Factory.deleteResource(pr);
  }

  @Test
  public void ignoreCaseAndWholeWordsOnlyDecideWhatMatches() throws Exception {
    ProcessingResource pr = localNER(exampleQuery());
    String text = "VIENNA, Viennas and Graz.";
    // The resource is reused with changed parameters between runs. With ignoreCase on, VIENNA
    // matches, but the Vienna inside Viennas does not.
    pr.setParameterValue("ignoreCase", true);
    Document document = withId("doc1", text);
    runPipeline(pr, document);
    assertEquals("[VIENNA=Austria, Graz=Austria]", places(document).toString());

    // With case kept and wholeWordsOnly off, VIENNA no longer matches, while the first six letters
    // of Viennas do, giving Vienna=Austria.
    pr.setParameterValue("ignoreCase", false);
    pr.setParameterValue("wholeWordsOnly", false);
    document = withId("doc1", text);
    runPipeline(pr, document);
    assertEquals("[Vienna=Austria, Graz=Austria]", places(document).toString());
    Factory.deleteResource(pr);
  }

  @Test
  public void aNameIsFoundWholeWhereAShorterNameStartsIt() throws Exception {
    // Both Frankfurt and Frankfurt am Main are returned. The longer name must cover all 17
    // characters from offset 0, and the lone Frankfurt later in the text is still found.
    ProcessingResource pr = localNER("SELECT ?name ?country WHERE { VALUES (?name ?country) "
        + "{ (\"Frankfurt\" \"Germany\") (\"Frankfurt am Main\" \"Germany\") } }");
    Document document = withId("doc1", "Frankfurt am Main, not Frankfurt.");
    runPipeline(pr, document);
    assertEquals("[Frankfurt am Main=Germany, Frankfurt=Germany]", places(document).toString());
    Factory.deleteResource(pr);
  }

  @Test
  public void queryIsReadFromAFileURLWhenNoQueryStringIsGiven() throws Exception {
    ProcessingResource pr = localNER(null);
    pr.setParameterValue("queryFileURL", projectFolder("002_localner/sesame/example-query.sparql"));
    Document document = withId("doc2", "Paris");
    runPipeline(pr, document);
    assertEquals("[Paris=France]", places(document).toString());

    // An http URL is rejected at run time with an ExecutionException whose message mentions
    // "Invalid protocol".
    pr.setParameterValue("queryFileURL", serverURL);
    try {
      runPipeline(pr, withId("doc2", "Paris"));
      fail("ran with a query URL that is not file:");
    } catch(ExecutionException expected) {
      assertTrue(expected.getMessage().contains("Invalid protocol"));
    }
    Factory.deleteResource(pr);
  }

  @Test
  public void documentWithoutIdIsLeftAlone() throws Exception {
    ProcessingResource pr = localNER(exampleQuery());
    Document document = newDocument("no id", "Vienna");
    runPipeline(pr, document);
    // Without a DocId annotation, no Place annotation is added.
    assertTrue(document.getAnnotations().isEmpty());
    Factory.deleteResource(pr);
  }
}
