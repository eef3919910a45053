/*
 * Tests for the JapeParms processing resource, which takes a template grammar and a map of
 * variables and runs the generated grammar through an inner transducer. Each test builds the
 * resource from params() and feeds it documents whose "In" set holds two Lookups. It runs them
 * through runPipeline and reads the result from the "Out" set. The tests also use the CREOLE
 * register to check that exactly one inner transducer of the chosen class exists while JapeParms
 * exists, and none once it is deleted. The generated grammar file in tempDir must follow the same
 * lifetime.
 */
package at.ofai.gate.japeparms;

import static at.ofai.gate.GateTestSupport.*;
import static org.junit.Assert.*;

import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.ProcessingResource;
import gate.Utils;
import gate.creole.ResourceInstantiationException;
import gate.util.Benchmarkable;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class JapeParmsTest {

  @BeforeClass
  public static void loadPlugin() throws Exception {
    registerPlugin("001_japeparms");
  }

  /**
   * Set anew by each params() call, so it names the directory of the most recently built
   * parameters. The benchmark test relies on this to count exactly one generated file.
   */
  private static File tempDir;

  /** JapeParms over find.jape that annotates the city Lookups as City, from the set In to Out. */
  private static FeatureMap params() throws Exception {
    tempDir = Files.createTempDirectory("japeparms").toFile();
    return Utils.featureMap("grammarURL", JapeParmsTest.class.getResource("/find.jape"),
        "variables", Utils.featureMap("kind", "city", "outType", "City"),
        "tempDirectoryURL", tempDir.toURI().toURL(), "inputASName", "In", "outputASName", "Out");
  }

  /** "Paris and Anna": a city Lookup over Paris, a person Lookup over Anna, in the set "In". */
  private static Document lookups() throws Exception {
    Document document = newDocument("doc", "Paris and Anna");
    AnnotationSet in = document.getAnnotations("In");
    in.add(0L, 5L, "Lookup", Utils.featureMap("kind", "city"));
    in.add(10L, 14L, "Lookup", Utils.featureMap("kind", "person"));
    return document;
  }

  /**
   * Returns the covered text when exactly one annotation of the type is in "Out", and otherwise
   * the count, such as "0 annotations". A failing assertion then shows what was actually found.
   */
  private static String annotated(Document document, String type) {
    AnnotationSet out = document.getAnnotations("Out").get(type);
    return out.size() == 1 ? Utils.stringFor(document, out) : out.size() + " annotations";
  }

  @Test
  public void templateGrammarAnnotatesEachDocumentOfTheCorpus() throws Exception {
    ProcessingResource pr = (ProcessingResource) Factory.createResource(
        "at.ofai.gate.japeparms.JapeParms", params());
    Document first = lookups(), second = lookups();
    runPipeline(pr, first, second);
    assertEquals("Paris", annotated(first, "City"));
    assertEquals("Paris", annotated(second, "City"));
    // Output goes only to "Out": the default annotation set of the document stays empty.
    assertTrue(first.getAnnotations().isEmpty());
    // The test expects the controllerFinished feature to be true on the last document of the
    // corpus once the controller has run.
    assertEquals(true, second.getFeatures().get("controllerFinished"));
    Factory.deleteResource(pr);
  }

  @Test
  public void reInitFollowsNewVariables() throws Exception {
    ProcessingResource pr = (ProcessingResource) Factory.createResource(
        "at.ofai.gate.japeparms.JapeParms", params());
    // The variables are changed after creation, and only reInit makes the new values take effect.
    // After that the grammar marks the person Lookup (Anna) as Person, and no City is left.
    pr.setParameterValue("variables", Utils.featureMap("kind", "person", "outType", "Person"));
    pr.reInit();
    Document document = lookups();
    runPipeline(pr, document);
    assertEquals("Anna", annotated(document, "Person"));
    assertEquals("0 annotations", annotated(document, "City"));
    Factory.deleteResource(pr);
  }

  private static void assertRunsWith(String transducerClass, FeatureMap params) throws Exception {
    ProcessingResource pr = (ProcessingResource) Factory.createResource(
        "at.ofai.gate.japeparms.JapeParms", params);
    // While JapeParms exists, the register must hold exactly one instance of the inner transducer
    // class, and none after the deleteResource call below.
    assertEquals(1, Gate.getCreoleRegister().getPrInstances(transducerClass).size());
    Document document = lookups();
    runPipeline(pr, document);
    assertEquals("Paris", annotated(document, "City"));
    Factory.deleteResource(pr);
    assertEquals(0, Gate.getCreoleRegister().getPrInstances(transducerClass).size());
  }

  @Test
  public void eachKnownOrNamedTransducerRuns() throws Exception {
    FeatureMap params = params();
    // Known transducers are chosen by name. JAPE_OFAIBACKREFS also needs pluginDirectoryURL, and
    // the missing-parameter test shows that init fails without it.
    params.put("knownTransducer", "JAPE_PLUS");
    assertRunsWith("gate.jape.plus.Transducer", params);

    params = params();
    params.put("knownTransducer", "JAPE_OFAIBACKREFS");
    params.put("pluginDirectoryURL", projectFolder("stubs/japebackrefs"));
    assertRunsWith("at.ofai.gate.japebackrefs.JAPEBackRefs", params);

    // otherTransducerClassname is given no plugin directory, so this folder is registered before
    // the class is named.
    registerPlugin("stubs/gate-home/plugins/ANNIE");
    params = params();
    params.put("otherTransducerClassname", "gate.creole.Transducer");
    assertRunsWith("gate.creole.Transducer", params);
  }

  @Test
  public void missingVariablesOrPluginDirectoryFailInit() throws Exception {
    FeatureMap params = params();
    params.remove("variables");
    try {
      Factory.createResource("at.ofai.gate.japeparms.JapeParms", params);
      fail("created without variables");
    } catch(ResourceInstantiationException expected) {
    }
    params = params();
    params.put("knownTransducer", "JAPE_OFAIBACKREFS");
    try {
      Factory.createResource("at.ofai.gate.japeparms.JapeParms", params);
      fail("created JAPE_OFAIBACKREFS without pluginDirectoryURL");
    } catch(ResourceInstantiationException expected) {
      assertTrue(expected.getMessage().contains("No known plugin directory"));
    }
  }

  @Test
  public void benchmarkIdReachesTransducerAndCleanupDeletesGeneratedGrammar() throws Exception {
    ProcessingResource pr = (ProcessingResource) Factory.createResource(
        "at.ofai.gate.japeparms.JapeParms", params());
    // Init writes one generated grammar file into this resource's tempDir.
    assertEquals(1, tempDir.list().length);
    ((Benchmarkable) pr).setBenchmarkId("bench");
    Benchmarkable wrapped = (Benchmarkable)
        Gate.getCreoleRegister().getPrInstances("gate.creole.Transducer").get(0);
    assertEquals("bench", wrapped.getBenchmarkId());
    Factory.deleteResource(pr);
    // Deleting JapeParms removes both the generated file and the inner transducer.
    assertEquals(0, tempDir.list().length);
    assertEquals(0, Gate.getCreoleRegister().getPrInstances("gate.creole.Transducer").size());
  }
}
