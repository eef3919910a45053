/*
 * Runs a user script as a processing resource inside a serial controller. A subclass init sets the
 * language and three call strings, then initEngine evaluates the script file once to define the
 * functions those strings call. When the controller starts, the corpus is bound as CORPUS and the
 * startup call runs; each execute binds the current document as DOCUMENT and runs the per-document
 * call; when the controller finishes, the shutdown call runs with CORPUS bound again. Exceptions
 * from these calls are printed to standard error and not rethrown, so the controller carries on.
 */
package at.ofai.gate.scripting;

import gate.Controller;
import gate.Corpus;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ConditionalSerialAnalyserController;
import gate.creole.ControllerAwarePR;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.SerialAnalyserController;
import gate.util.Files;

import java.io.FileReader;
import java.net.URL;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class PRScripting
        extends AbstractLanguageAnalyser
        implements ControllerAwarePR {

  // parameters
  protected URL scriptFileURL;

  public void setScriptFileURL(URL scriptFileURL) {
    this.scriptFileURL = scriptFileURL;
  }

  public URL getScriptFileURL() {
    return scriptFileURL;
  }

  // other vars
  private Corpus prCorpus;
  protected String scriptLanguage;
  protected ScriptEngine scriptEngine;
  
  // the script parts to be executed
  protected String callStartupCorpus;
  protected String callShutdownCorpus;
  protected String callProcessDocument;

  /**
   * Only the two serial controller types supply a corpus here; any other controller makes this
   * throw before the script is touched.
   */
  public void controllerExecutionStarted(Controller controller) throws ExecutionException {
    if(controller instanceof SerialAnalyserController) {
      prCorpus = ((SerialAnalyserController)controller).getCorpus();
    } else if (controller instanceof ConditionalSerialAnalyserController) {
      prCorpus = ((ConditionalSerialAnalyserController)controller).getCorpus();
    } else {
      throw new ExecutionException("This PR can only run in a SerialAnalyserController or ConditionalSerialAnalyserController");
    }
    try {
      // the corpus is made available to the script as "CORPUS"
      scriptEngine.put("CORPUS", prCorpus);
      scriptEngine.eval(callStartupCorpus);
    } catch (Exception e) {
      System.err.println("Exception in startup: "+e);
      e.printStackTrace();
    }
  }

  /**
   * CORPUS is bound again before the shutdown call, so the script sees the corpus even if it
   * rebound that name in the meantime.
   */
  public void controllerExecutionFinished(Controller controller) throws ExecutionException {
    try {
      scriptEngine.put("CORPUS", prCorpus);
      scriptEngine.eval(callShutdownCorpus);
    } catch (Exception e) {
      System.err.println("Exception in shutdown: " + e);
    }
  }

  /**
   * An aborted run never calls the script's shutdown function.
   */
  public void controllerExecutionAborted(Controller controller, Throwable throwable) throws ExecutionException {
    // nothing to do here
  }

  /**
   * Preconditions: scriptLanguage and the call strings are set. The URL must name a local file.
   */
  protected void initEngine() throws ResourceInstantiationException {
    try {
      ScriptEngineManager manager = new ScriptEngineManager(getClass().getClassLoader());
      scriptEngine = manager.getEngineByName(scriptLanguage);
      if(scriptEngine == null) {
        throw new ResourceInstantiationException("Could not init " + scriptLanguage + " engine!");
      }
      // now load the file and evaluate it (which should make available
      // the startupCorpus, shutdownCorpus and processDocument functions)
      System.out.println("Evaluating script " + scriptFileURL + " with " + scriptLanguage);
      FileReader reader = new FileReader(Files.fileFromURL(scriptFileURL));
      try {
        scriptEngine.eval(reader);
      } finally {
        reader.close();
      }
    } catch (Exception ex) {
      throw new ResourceInstantiationException(ex);
    }
  }

  public void execute() throws ExecutionException {
    // A null document stops the run with an exception, unlike script errors below, which are only
    // printed.
    if(document == null) throw new ExecutionException("No document to process!");
    try {
      // the document is made available to the script as "DOCUMENT"
      scriptEngine.put("DOCUMENT", document);
      scriptEngine.eval(callProcessDocument);
    } catch (Exception e) {
      System.err.println("Exception in execute: " + e);
    }
  }



}
