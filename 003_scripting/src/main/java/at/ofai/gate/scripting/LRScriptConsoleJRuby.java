package at.ofai.gate.scripting;

import gate.Resource;
import gate.creole.ResourceInstantiationException;

import java.io.File;
import java.io.FileReader;

/**
 * A JRuby script console.
 */
public class LRScriptConsoleJRuby extends LRScriptConsole {

  /**
   * The language is set first because initEngine picks the engine and help file by it. After that,
   * init/init.rb must exist and evaluate without error.
   */
  public Resource init() throws ResourceInstantiationException {
    try {
      scriptLanguage = "jruby";
      initEngine();
      // after the engine is initated, run the init file as well.
      // The file can be found through initDir which is set in initEngine.
      File initFile = new File(initDir, "init.rb");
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
