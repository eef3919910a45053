package at.ofai.gate.scripting;

import gate.Resource;
import gate.creole.ResourceInstantiationException;

public class PRScriptingGroovy extends PRScripting {

  /**
   * The language is set before initEngine selects the engine. The script must define the three
   * called functions.
   */
  public Resource init() throws ResourceInstantiationException {
    scriptLanguage = "groovy";
    // we set the language specific script we use to execute
    // when certain things happen
    callStartupCorpus = "startupCorpus()";
    callShutdownCorpus = "shutdownCorpus()";
    callProcessDocument = "processDocument()";
    initEngine();
    return this;
  }

}
