/*
 * Creates the Jython console: init sets the language to "jython", lets the inherited initEngine
 * build the engine and set initDir, then evaluates init.jython from initDir in that engine; any
 * failure becomes a ResourceInstantiationException.
 */
package at.ofai.gate.scripting;

import gate.Resource;
import gate.creole.ResourceInstantiationException;

import java.io.File;
import java.io.FileReader;

public class LRScriptConsoleJython extends LRScriptConsole {

  public Resource init() throws ResourceInstantiationException {
    try {
      scriptLanguage = "jython";
      initEngine();
      // after the engine is initated, run the init files
      File initFile = new File(initDir, "init.jython");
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
