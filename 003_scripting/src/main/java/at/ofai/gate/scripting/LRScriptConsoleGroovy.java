package at.ofai.gate.scripting;

import gate.Resource;
import gate.creole.ResourceInstantiationException;

import java.io.File;
import java.io.FileReader;

public class LRScriptConsoleGroovy extends LRScriptConsole {

  /**
   * The language is set first because initEngine picks the engine and help file by it. After that,
   * init/init.groovy must exist and evaluate without error.
   */
  public Resource init() throws ResourceInstantiationException {
    try {
      scriptLanguage = "groovy";
      initEngine();
      // after the engine is initated, run the init file as well.
      // The file can be found through initDir which is set in initEngine.
      File initFile = new File(initDir, "init.groovy");
      FileReader reader = new FileReader(initFile);
      try {
        scriptEngine.eval(reader);
      } finally {
        reader.close();
      }
    } catch(Exception ex) {
      throw new ResourceInstantiationException(ex);
    }
    return this;
  }

}
