/*
 * Tests for the PRScripting processing resources, one class per script language, each loading its
 * script from /scripts on the test class path through scriptFileURL. A Groovy, a JRuby and a
 * JavaScript script each run over a two-document corpus. Afterwards every document must carry the
 * corpus size, its own name as processed, and a shutdown feature set to true by the script. A
 * plain SerialController, which has no corpus, must make the run fail.
 */
package at.ofai.gate.scripting;

import static at.ofai.gate.GateTestSupport.*;
import static org.junit.Assert.*;

import gate.Document;
import gate.Factory;
import gate.ProcessingResource;
import gate.Utils;
import gate.creole.ExecutionException;
import gate.creole.SerialController;

import org.junit.BeforeClass;
import org.junit.Test;

public class PRScriptingTest {

  @BeforeClass
  public static void loadPlugin() throws Exception {
    registerPlugin("003_scripting");
  }

  private static ProcessingResource scripting(String language, String script) throws Exception {
    return (ProcessingResource) Factory.createResource("at.ofai.gate.scripting.PRScripting" + language,
        Utils.featureMap("scriptFileURL", PRScriptingTest.class.getResource("/scripts/" + script)));
  }

  private static void assertScriptRunsOverCorpus(String language, String script) throws Exception {
    ProcessingResource pr = scripting(language, script);
    Document first = newDocument("first", "one"), second = newDocument("second", "two");
    runPipeline(pr, first, second);
    for(Document document : new Document[] {first, second}) {
      // corpusSize is 2 because the corpus holds two documents. The script may store any Number
      // type, so the value is read through intValue.
      assertEquals(2, ((Number) document.getFeatures().get("corpusSize")).intValue());
      assertEquals(document.getName(), document.getFeatures().get("processed"));
      assertEquals(Boolean.TRUE, document.getFeatures().get("shutdown"));
    }
    Factory.deleteResource(pr);
  }

  @Test
  public void groovyScriptRunsOverCorpus() throws Exception {
    assertScriptRunsOverCorpus("Groovy", "pr.groovy");
  }

  @Test
  public void jrubyScriptRunsOverCorpus() throws Exception {
    assertScriptRunsOverCorpus("JRuby", "pr.rb");
  }

  @Test
  public void javascriptScriptRunsOverCorpus() throws Exception {
    assertScriptRunsOverCorpus("Javascript", "pr.js");
  }

  @Test
  public void aControllerWithoutCorpusFailsTheRun() throws Exception {
    ProcessingResource pr = scripting("Groovy", "pr.groovy");
    // Unlike the SerialAnalyserController used by runPipeline, this controller has no corpus, so
    // the run must fail with the message checked below.
    SerialController controller = (SerialController) Factory.createResource("gate.creole.SerialController");
    controller.add(pr);
    try {
      controller.execute();
      fail("ran in a SerialController");
    } catch(ExecutionException expected) {
      assertTrue(expected.getMessage().contains("can only run in a SerialAnalyserController"));
    }
    Factory.deleteResource(controller);
    Factory.deleteResource(pr);
  }
}
