package at.ofai.gate.scripting;

import gate.Controller;
import gate.Corpus;
import gate.DataStore;
import gate.Document;
import gate.Gate;
import gate.LanguageResource;
import gate.Resource;
import gate.creole.AbstractLanguageResource;
import gate.creole.ResourceData;
import gate.creole.ResourceInstantiationException;
import gate.persist.PersistenceException;
import gate.util.Files;
import gate.util.GateException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Base class for a LanguageResource implementing access to scripting
 * languages. This class contains the methods used by all subclasses.
 *
 */
public class LRScriptConsole extends AbstractLanguageResource  {

    protected URL scriptUrl;
    public void setScriptUrl(URL url) { this.scriptUrl = url; }
    public URL getScriptUrl() { return this.scriptUrl; }

    protected String scriptText;
    public void setScriptText(String text) { this.scriptText = text; }
    public String getScriptText() { return this.scriptText; }

    protected String scriptLanguage;
    public void setScriptLanguage(String language) { this.scriptLanguage = language; }
    public String getScriptLanguage() { return this.scriptLanguage; }

    protected ScriptEngine scriptEngine;
    public void setScriptEngine(ScriptEngine engine) { this.scriptEngine = engine; }
    public ScriptEngine getScriptEngine() { return this.scriptEngine; }

    // directory holding the init scripts, set in initEngine
    protected File initDir;

    protected String helpInfo = "";
    public String getHelpInfo() { return helpInfo; }

    /**
     * The base class refuses to initialise. Each subclass sets scriptLanguage and then calls
     * initEngine from its own init.
     */
    public Resource init() throws ResourceInstantiationException {
        throw new ResourceInstantiationException("Cannot use LRScriptConsole - use subclass!");
    }

    /**
     * Precondition: scriptLanguage is set. Any failure, including a missing help file, reaches the
     * caller as a ResourceInstantiationException.
     */
    protected void initEngine() throws ResourceInstantiationException {
        try {
            scriptText = "";
            // Engine factories are discovered through the plugin's own class loader, the one that
            // lists the engines among the plugin's libraries.
            ScriptEngineManager manager = new ScriptEngineManager(getClass().getClassLoader());
            scriptEngine = manager.getEngineByName(scriptLanguage);
            if(scriptEngine == null) {
                throw new ResourceInstantiationException("Could not init "+scriptLanguage+" engine!");
            }
            // to find the init scripts and other definitions, find the directory
            // the creole definition file is located in by using the ResourceData
            String resourceName = "at.ofai.gate.scripting.LRScriptConsoleVR";
            // The plugin directory is located through the visual resource's registration, so that
            // class must be registered before any console is created.
            ResourceData resourceData = Gate.getCreoleRegister().get(resourceName);
            if(resourceData == null) {
                throw new ResourceInstantiationException("Could not find the ResourceData for "+resourceName);
            }
            URL url = resourceData.getXmlFileUrl();
            // the directory this file is in holds the definitions and documentation
            File locatorFile = Files.fileFromURL(url);
            // the startup scripts are in the "init" directory within
            // the directory the locator file is in
            initDir = new File(locatorFile.getParentFile(),"init");

            // The help file is required. For example, "groovy" needs doc/help_groovy.txt, and
            // without it init fails.
            File helpFile = new File(locatorFile.getParentFile(),"doc/help_"+scriptLanguage+".txt");
            BufferedReader reader = new BufferedReader(new FileReader(helpFile));
            String line = null;
            StringBuffer sb = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                sb.append(line+"\n");
            }
            reader.close();
            helpInfo = sb.toString();

            // check if there is a file "run.properties" and if yes, load it
            // and set all properties found in the system properties
            // This allows to do arbitrary configuration

            File propsFile = new File(locatorFile.getParentFile(),"run.properties");
            // This file is optional. Its entries overwrite system properties of the same name for
            // the whole JVM, not just for this console.
            if(propsFile.exists()) {
              Properties props = new Properties();
              FileInputStream propsStream = new FileInputStream(propsFile);
              props.load(propsStream);
              propsStream.close();
              for(Iterator pi = props.keySet().iterator(); pi.hasNext(); ) {
                String key = (String) pi.next();
                System.setProperty(key,props.getProperty(key));
              }
            }
        } catch(Exception ex) {
            throw new ResourceInstantiationException(ex);
        }
    }



    // All the following do not make sense for this LR

    public void setParent(LanguageResource lr) throws PersistenceException, SecurityException {
        throw new UnsupportedOperationException();
    }

    public LanguageResource getParent() throws PersistenceException, SecurityException {
        throw new UnsupportedOperationException();
    }

    /**
     * Always false, because nothing about this resource is ever persisted.
     */
    public boolean isModified() { return false; }

    public void sync() throws PersistenceException, SecurityException {
        throw new UnsupportedOperationException();
    }

    public void setLRPersistenceId(Object lrID) {
        throw new UnsupportedOperationException();
    }

    public Object getLRPersistenceId() {
        throw new UnsupportedOperationException();
    }

    /**
     * Null: this LR is never in a datastore (GATE Developer asks when it lists the LR).
     */
    public DataStore getDataStore() {
        return null;
    }

    public void setDataStore (DataStore ds) throws PersistenceException {
        throw new UnsupportedOperationException();
    }


    // helpers to look up loaded resources by name, for use from scripts

    public static Resource getNamed(String name, String type) throws GateException {
      // A null or empty type searches every loaded resource. The result is the first instance
      // whose name matches exactly, or null if none does.
      if(type == null || type.equals("")) type = "gate.Resource";
      for(Resource r : Gate.getCreoleRegister().getAllInstances(type)) {
        if(r.getName().equals(name)) return r;
      }
      return null;
    }

    public static Document getDocument(String name) throws GateException {
      return (Document) getNamed(name,"gate.Document");
    }

    public static Corpus getCorpus(String name) throws GateException {
      return (Corpus) getNamed(name,"gate.Corpus");
    }

    public static Controller getController(String name) throws GateException {
      return (Controller) getNamed(name,"gate.Controller");
    }

}
