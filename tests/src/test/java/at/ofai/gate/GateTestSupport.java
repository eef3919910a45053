package at.ofai.gate;

import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.Gate;
import gate.ProcessingResource;
import gate.creole.SerialAnalyserController;

import java.io.File;
import java.net.URL;

/**
 * GATE Embedded as a user runs it: GATE home from the gate.home property, plugin folders of this
 * project registered by URL, processing resources run by a SerialAnalyserController over a corpus.
 */
public class GateTestSupport {

  public static URL projectFolder(String relativePath) throws Exception {
    return new File(System.getProperty("project.root"), relativePath).getCanonicalFile().toURI().toURL();
  }

  public static void registerPlugin(String relativePath) throws Exception {
    if(!Gate.isInitialised()) Gate.init();
    Gate.getCreoleRegister().registerDirectories(projectFolder(relativePath));
  }

  public static Document newDocument(String name, String text) throws Exception {
    Document document = Factory.newDocument(text);
    document.setName(name);
    return document;
  }

  public static void runPipeline(ProcessingResource pr, Document... documents) throws Exception {
    SerialAnalyserController controller = (SerialAnalyserController)
        Factory.createResource("gate.creole.SerialAnalyserController");
    Corpus corpus = Factory.newCorpus("corpus");
    for(Document document : documents) corpus.add(document);
    controller.add(pr);
    controller.setCorpus(corpus);
    try {
      controller.execute();
    } finally {
      controller.remove(pr);
      Factory.deleteResource(controller);
      Factory.deleteResource(corpus);
    }
  }
}
