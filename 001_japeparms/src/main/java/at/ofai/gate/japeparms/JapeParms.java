/*
 * Wraps another JAPE transducer processing resource and feeds it a grammar generated from a
 * template in which `$name$` placeholders are filled from the `variables` feature map. `init`
 * works out the transducer class and, for known transducers, registers its plugin directory. It
 * then renders the template to a generated `.jape` file and creates the hidden wrapped resource,
 * pointing it at that file. `execute`, `interrupt`, the benchmark id and the controller callbacks
 * are all forwarded to the wrapped resource through `theTransducerPR`. `reInit` rewrites the same
 * generated file before re-initialising the wrapped resource, and `cleanup` deletes both the
 * resource and the file.
 */
package at.ofai.gate.japeparms;

import gate.Controller;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.LanguageAnalyser;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ControllerAwarePR;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;
import gate.creole.ontology.Ontology;
import gate.util.Benchmarkable;
import gate.util.Files;
import gate.util.GateException;
import gate.util.GateRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.stringtemplate.v4.ST;

/**
 * A JAPE transducer that can 
 *
 * <ol>
 * <li>execute different Jape implementations</li>
 * <li>take parameters into account that are used to generate the grammar
 * to execute.</li>
 * </ol>
 */
@CreoleResource(
        name = "JapeParms",
        comment = "Add a descriptive comment about this resource")
public class JapeParms extends AbstractLanguageAnalyser 
implements ControllerAwarePR, Benchmarkable {

  /*  Parameters and stuff to find the correct Jape plugin **************** */
  @CreoleParameter(comment = "Select a predefined known JAPE Transducer. To specify you own use otherTransducerClassname",
          defaultValue = "JAPE_CLASSIC")
  public void setKnownTransducer(KnownJapeTransducers knownJapeTransducer) {
    // Only consulted in init when otherTransducerClassname is null or empty; it then supplies both
    // the class name and the plugin directory to register.
    this.knownJapeTransducer = knownJapeTransducer;
  }

  public KnownJapeTransducers getKnownTransducer() {
    return this.knownJapeTransducer;
  }
  private KnownJapeTransducers knownJapeTransducer = KnownJapeTransducers.JAPE_CLASSIC;

  /**
   * If set to a non-null and non-empty value, this class-name is used,
   * otherwise the class name for knownTransducer is used.
   */
  @Optional
  @CreoleParameter(comment = "If given, use this classname instead of a known one",
          defaultValue = "")
  public void setOtherTransducerClassname(String otherTransducerClassname) {
    // A non-empty value bypasses the known transducer entirely, so no plugin directory is
    // registered by init for that class.
    this.otherTransducerClassname = otherTransducerClassname;
  }

  public String getOtherTransducerClassname() {
    return otherTransducerClassname;
  }
  
  private String otherTransducerClassname = "";

  private URL pluginDirectoryURL;

  @Optional
  @CreoleParameter(comment = "Specify where the JAPE Transducer is available if needed")
  public void setPluginDirectoryURL(URL pluginDirectoryURL) {
    // Read by init only when the selected known transducer has an empty plugin directory name,
    // which is the case for JAPE_OFAIBACKREFS; there it is mandatory.
    this.pluginDirectoryURL = pluginDirectoryURL;
  }

  public URL getPluginDirectoryURL() {
    return this.pluginDirectoryURL;
  }

  private List<String> annotationAccessors;

  @Optional
  @CreoleParameter(comment = "Class names that implement gate.jape.constraint.AnnotationAccessor.")
  public void setAnnotationAccessors(List<String> annotationAccessors) {
    this.annotationAccessors = annotationAccessors;
  }

  public List<String> getAnnotationAccessors() {
    return annotationAccessors;
  }

  /**
   * Benchmarking delegates to the Transducer PR if possible.
   */
  @Override
  public void setBenchmarkId(String newId) {
    // Before init has created the wrapped resource, setting an id has no effect and the getter
    // returns null.
    if(theTransducerPR != null && theTransducerPR instanceof Benchmarkable) {
      ((Benchmarkable)theTransducerPR).setBenchmarkId(newId);
    }
  }

  /**
   * Benchmarking delegates to the Transducer PR if possible.
   */
  @Override
  public String getBenchmarkId() {
    if(theTransducerPR != null && theTransducerPR instanceof Benchmarkable) {
      return ((Benchmarkable)theTransducerPR).getBenchmarkId();
    } else {
      return null;
    }
  }

  /* Paramters and stuff related to the input grammar file ************* */
  @CreoleParameter(
          comment = "The encoding used for reading the grammar",
          defaultValue = "UTF-8")
  public void setEncoding(String encoding) {
    // Used both to read the template and to write the generated file, and passed on unchanged as
    // the wrapped transducer's own encoding parameter.
    this.encoding = encoding;
  }

  public String getEncoding() {
    return encoding;
  }
  private String encoding = "UTF-8";

  private URL grammarURL;

  @CreoleParameter(
      comment = "The URL to the grammar file. Variables should be enclosed between $ chars.",
      suffixes = "jape"
  )
  public void setGrammarURL(URL grammarURL) {
    // The template read by regenerateInputFile; it must be a file: URL, because its file name is
    // also taken to build the generated file name.
    this.grammarURL = grammarURL;
  }

  public URL getGrammarURL() {
    return grammarURL;
  }

  private URL tempDirectoryURL;

  @Optional
  @CreoleParameter(
          comment = "The file: URL of a directory where to store the generated file. The default is either a known tmp dir or the same dir the grammar file is in."
  )
  public void setTempDirectoryURL(URL tmpDirectoryURL) {
    // Only consulted the first time the generated file location is chosen; changing it before a
    // later reInit does not move the file.
    this.tempDirectoryURL = tmpDirectoryURL;
  }

  public URL getTempDirectoryURL(){
    return this.tempDirectoryURL;
  }

    
  // Do NOT include the enclosing dollar characters ($) in the variables
  private FeatureMap variables;

  @CreoleParameter(
          comment = "Variables to use and substitute in the JAPE grammer template. Do not include the enclosing $s")
  public void setVariables(FeatureMap variables) {
    // Each String key becomes a template attribute, so a key "Type" replaces $Type$ in the
    // grammar; keys of other types are skipped. Required: init fails if this is null.
    this.variables = variables;
  }

  public FeatureMap  getVariables() {
    return variables;
  }

  @RunTime()
  @Optional
  @CreoleParameter(
      comment = "The annotation set to be used as input for the transducer",
      defaultValue = "")
  public void setInputASName(String aValue){
    // Copied onto the wrapped transducer at the start of every execute call, so changes between
    // documents take effect.
    inputASName = aValue;
  }
  public String getInputASName(){
    return inputASName;
  }
  private String inputASName = "";

  @RunTime()
  @Optional
  @CreoleParameter(
      comment = "The annotation set to be used as output for the transducer",
      defaultValue = "")
  public void setOutputASName(String aValue){
    outputASName = aValue;
  }
  public String getOutputASName(){
    return outputASName;
  }
  private String outputASName = "";

  @RunTime
  @Optional
  @CreoleParameter(comment = "The ontology to be used by this transducer")
  public void setOntology(Ontology ontology) {
    this.ontology = ontology;
  }
  public Ontology getOntology() {
    return ontology;
  }
  private Ontology ontology;

  private List<String> operators;

  @Optional
  @CreoleParameter(comment = "Class names that implement gate.jape.constraint.ConstraintPredicate.")
  public void setOperators(List<String> operators) {
    this.operators = operators;
  }
  public List<String> getOperators() {
    return operators;
  }

  
  /*  Internal workings ****************************************************** */
  protected LanguageAnalyser theTransducerPR;
  
  protected File generatedGrammarFile;
  

  /**
   * Set once by the first regenerateInputFile call and then reused, so reInit overwrites the same
   * file the wrapped transducer's grammarURL already points to.
   */
  protected URL generatedFileURL = null;
  
  
  @Override
  public Resource init() throws ResourceInstantiationException {
    if(variables==null) {
      throw new ResourceInstantiationException("Parameter variables must be specified");
    }
    String pluginClassName = "";
    // The custom class name wins when given; otherwise the enum value supplies the class and its
    // plugin directory.
    if(otherTransducerClassname!=null && !otherTransducerClassname.isEmpty()){
      // other class name given, use that!
      pluginClassName = otherTransducerClassname;
    } else {
      // use the data for a known Jape transducer
      pluginClassName = knownJapeTransducer.getClassName();
      String pluginDirectoryName = knownJapeTransducer.getPluginDirectoryName();
      URL pluginURL = null;
      // An empty directory name means the enum does not know where the plugin lives, so the
      // user-supplied plugin directory URL is required.
      if(pluginDirectoryName.isEmpty()) {
        if(getPluginDirectoryURL()==null) {
          throw new ResourceInstantiationException("No known plugin "
                  + "directory for JAPE transducer");
        } else {
          pluginURL = getPluginDirectoryURL();
        }
      } else {
        // For example JAPE_CLASSIC resolves to GATE home/plugins/ANNIE.
        File pluginDir = new File(new File(Gate.getGateHome(),"plugins"),
                pluginDirectoryName);
        try {
          pluginURL = pluginDir.toURI().toURL();
        } catch (MalformedURLException ex) {
          throw new ResourceInstantiationException(
                  "Could not convert plugin dir to URL: "+pluginURL, ex);
        }
      }
      try {
        Gate.getCreoleRegister().registerDirectories(pluginURL);
      } catch (GateException ex) {
        throw new ResourceInstantiationException(
                "Could not register plugin directory "+pluginURL, ex);
      }
    }
    
    // The wrapped resource gets a copy of this resource's features, marked hidden so it does not
    // appear as a separate resource, plus the variables under "$VARS$".
    FeatureMap wrappedParams = Factory.newFeatureMap();
    FeatureMap wrappedFeatures = Factory.newFeatureMap();
    wrappedFeatures.putAll(features);
    Gate.setHiddenAttribute(wrappedFeatures, true);
    // add the variables as a feature, just in case they are re-used
    // somewhere else ...
    wrappedFeatures.put("$VARS$", getVariables());
    String wrappedName = getName()+"_wrapped";
    wrappedParams.put("encoding", getEncoding());
    // The file must exist before createResource, because the wrapped transducer loads its grammar
    // from generatedFileURL during its own initialisation.
    regenerateInputFile(grammarURL, tempDirectoryURL, variables);
    wrappedParams.put("grammarURL", generatedFileURL);
    theTransducerPR = (LanguageAnalyser) Factory.createResource(pluginClassName, 
            wrappedParams, wrappedFeatures, wrappedName);
    return this;
  }

  @Override
  public void reInit() throws ResourceInstantiationException {
    // Re-renders the template from the current grammarURL and variables, so edits to either are
    // picked up by the wrapped transducer's reInit, which reloads the unchanged URL.
    regenerateInputFile(grammarURL, tempDirectoryURL, variables);
    
    theTransducerPR.reInit();
  }

  protected void regenerateInputFile(URL grammarFileURL, URL tempDirURL, FeatureMap vars) throws ResourceInstantiationException {
    
    if(generatedFileURL == null) {
      
      // Directory precedence: tempDirURL if given, else the java.io.tmpdir property; the
      // filechooser default directory only remains when neither of those is available, and a null
      // tmpDir makes File resolve the name against the working directory.
      File tmpDir = null;
      String defaultDirProp = System.getProperty("gate.user.filechooser.defaultdir");
      if(defaultDirProp!=null) {
        tmpDir = new File(defaultDirProp);
      }
      
      if(tempDirURL!=null) {
        tmpDir = Files.fileFromURL(tempDirURL);
      } else {
        String tmpDirProp = System.getProperty("java.io.tmpdir");
        if(tmpDirProp!=null) {
          tmpDir = new File(tmpDirProp);
        }
      }
      File grammarFile = Files.fileFromURL(grammarURL);
      // For a resource named "Jp" and grammar main.jape this gives "JapeParms_Jp_main.jape_" +
      // genSym() + ".jape"; the genSym part keeps several instances from sharing a file. The name
      // comes from the grammarURL field, not the grammarFileURL argument.
      String genFileName = "JapeParms_"+getName()+"_" + grammarFile.getName() + "_" + Gate.genSym() + ".jape";
      try {
        generatedFileURL = new File(tmpDir,genFileName).toURI().toURL();
      } catch (MalformedURLException ex) {
        throw new ResourceInstantiationException("Cannot create generated file URL for "+tmpDir+" / "+genFileName);
      }
    }
    
    String grammarTemplate = "";
    try {
      grammarTemplate = readURL2String(grammarFileURL, encoding);
    } catch (IOException ex) {
      throw new ResourceInstantiationException("Could not read grammar file "+grammarFileURL, ex);
    }
    // Dollar characters delimit StringTemplate expressions, matching the "$name$" convention of
    // the variables parameter.
    ST t = new ST(grammarTemplate, '$', '$');
    for(Object nameObj : vars.keySet()) {
      if(nameObj instanceof String) {
        String name = (String)nameObj;
        Object value = vars.get(nameObj);
        t.add(name, value);
      }
    }
    String grammarText = t.render();
    File generatedFile = Files.fileFromURL(generatedFileURL);
    System.out.println("Generated grammar file URL: "+generatedFileURL);
    try {
      // Overwrites any existing content, which is what lets repeated reInit calls reuse one file.
      FileUtils.writeStringToFile(generatedFile, grammarText, encoding);
    } catch (IOException ex) {
      throw new ResourceInstantiationException("Could not write to file "+generatedFile, ex);
    }

  }
  
  protected String readURL2String(URL grammarFileURL, String encoding) 
          throws IOException 
  {
    // The stream is closed in the finally block whether or not decoding succeeds.
    InputStream is = grammarFileURL.openStream();
    try {
      return IOUtils.toString(is, encoding);
    } finally {
      is.close();
    }
  }

  
  
  @Override
  public void execute() throws ExecutionException {
    // pass the runtime parameters on to the wrapped transducer
    try {
      // Runtime parameters are set by name on the wrapped resource, so it must declare
      // inputASName, outputASName and ontology; a failure is rethrown unchecked because execute
      // cannot throw ResourceInstantiationException.
      theTransducerPR.setParameterValue("inputASName", inputASName);
      theTransducerPR.setParameterValue("outputASName", outputASName);
      theTransducerPR.setParameterValue("ontology", ontology);
    } catch (ResourceInstantiationException ex) {
      throw new GateRuntimeException("Could not set runtime parameter value", ex);
    }

    // Corpus and document are handed over per call, since the wrapped resource is not itself added
    // to the controller.
    theTransducerPR.setCorpus(corpus);
    theTransducerPR.setDocument(document);

    theTransducerPR.execute();


  }

  @Override
  public synchronized void interrupt() {
    theTransducerPR.interrupt();

  }

  @Override
  public void cleanup() {
    // The wrapped resource is deleted first; the generated file is removed only if one was ever
    // created, and a failed delete is ignored.
    Factory.deleteResource(theTransducerPR);
    if(generatedFileURL!=null) {
      File generatedFile = Files.fileFromURL(generatedFileURL);
      generatedFile.delete();
    }
  }

  @Override
  public void controllerExecutionStarted(Controller cntrlr)
          throws ExecutionException {
    // The controller callbacks are forwarded only when the wrapped transducer implements
    // ControllerAwarePR; otherwise they do nothing.
    if(theTransducerPR instanceof ControllerAwarePR) {
      ((ControllerAwarePR)theTransducerPR).controllerExecutionStarted(cntrlr);
    }
  }

  @Override
  public void controllerExecutionFinished(Controller cntrlr)
          throws ExecutionException {
    if(theTransducerPR instanceof ControllerAwarePR) {
      ((ControllerAwarePR)theTransducerPR).controllerExecutionFinished(cntrlr);
    }
  }
  
  

  @Override
  public void controllerExecutionAborted(Controller cntrlr, Throwable thrwbl)
          throws ExecutionException {
    if(theTransducerPR instanceof ControllerAwarePR) {
      ((ControllerAwarePR) theTransducerPR).controllerExecutionAborted(cntrlr, thrwbl);
    }

  }

  
}
