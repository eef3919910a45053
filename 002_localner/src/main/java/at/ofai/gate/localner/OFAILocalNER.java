/*
 * Tags spans of a document's text with features pulled from a SPARQL repository over HTTP, as a
 * GATE processing resource. Controller start runs startup, which fixes the query text and opens
 * the repository, and controller finish runs shutdown to close it. For each document, execute
 * reads an ID from an annotation, substitutes it into the query, and groups the result rows by
 * their first variable. It then builds one regex from all those keys, finds them in the text, and
 * adds an annotation per matching row with the remaining variables as features.
 */
package at.ofai.gate.localner;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Controller;
import gate.Factory;
import gate.FeatureMap;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ControllerAwarePR;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.util.Files;
import gate.util.InvalidOffsetException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;

/**
 * Relies on the controller callbacks: execute needs mQuery and sesameRepository, which only
 * startup sets.
 */
public class OFAILocalNER
  extends AbstractLanguageAnalyser
  implements ControllerAwarePR {
 private static final long serialVersionUID = 1122934431234571432L;

  /**
   * Static, so the version line is printed once per loaded class, not once per instance.
   */
  static boolean isShownVersion = false;

  /**
   * Anchored at the start and end of a key; used to decide whether a word boundary can be put
   * there.
   */
  private final static String PUNCTSTART = "^\\p{Punct}";
  private final static String PUNCTEND = "\\p{Punct}$";

  private static Pattern punctStartPattern = Pattern.compile(PUNCTSTART);
  private static Pattern punctEndPattern = Pattern.compile(PUNCTEND);

  /**
   * A non-empty queryString wins over this URL; the file is read only when queryString is empty.
   */
  protected URL queryFileURL;
  protected String queryString;
  protected URL sesameServerURL;
  protected String sesameRepositoryID;
  protected String annotationSetName;
  protected String annotationType;
  /**
   * These three locate the document ID: annotation set, annotation type, and the feature holding
   * the ID string.
   */
  protected String docIdAnnSet;
  protected String docIdAnnType;
  protected String docIdFeature;
  protected String baseURI;

  /**
   * ignoreCase affects both how keys are stored and how the pattern is compiled; maxResults caps
   * result rows, not distinct keys.
   */
  protected Boolean wholeWordsOnly;
  protected Boolean ignoreCase;
  protected Integer maxResults;


  /**
   * Query template chosen in startup; it still holds the literal %id% placeholder that execute
   * replaces per document.
   */
  private String mQuery;
  Repository sesameRepository;
  //----- Getter & Setter Methods -----//

  public void setQueryFileURL(URL queryFileURL) {
    this.queryFileURL = queryFileURL;
  }
  public URL getQueryFileURL() { return queryFileURL; }

  public void setQueryString(String queryString) {
    this.queryString = queryString;
  }
  public String getQueryString() { return queryString; }

  public void setSesameServerURL(URL sesameServerURL) {
    this.sesameServerURL = sesameServerURL;
  }
  public URL getSesameServerURL() { return sesameServerURL; }

  public void setSesameRepositoryID(String sesameRepositoryID) {
    this.sesameRepositoryID = sesameRepositoryID;
  }
  public String getSesameRepositoryID() { return sesameRepositoryID; }

  public void setAnnotationSetName(String annotationSetName) {
    this.annotationSetName = annotationSetName;
  }
  public String getAnnotationSetName() { return annotationSetName; }

  public void setAnnotationType(String annotationType) {
    this.annotationType = annotationType;
  }
  public String getAnnotationType() { return annotationType; }

  public void setDocIdAnnSet(String docIdAnnSet) {
    this.docIdAnnSet = docIdAnnSet;
  }
  public String getDocIdAnnSet() { return docIdAnnSet; }

  public void setDocIdAnnType(String docIdAnnType) {
    this.docIdAnnType = docIdAnnType;
  }
  public String getDocIdAnnType() { return docIdAnnType; }

  public void setDocIdFeature(String docIdFeature) {
    this.docIdFeature = docIdFeature;
  }
  public String getDocIdFeature() { return docIdFeature; }

  public void setBaseURI(String baseURI) {
    this.baseURI = baseURI;
  }
  public String getBaseURI() { return baseURI; }

  public void setWholeWordsOnly(Boolean wholeWordsOnly) {
    this.wholeWordsOnly = wholeWordsOnly;
  }
  public Boolean getWholeWordsOnly() { return wholeWordsOnly; }

  public void setIgnoreCase(Boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }
  public Boolean getIgnoreCase() { return ignoreCase; }

  public void setMaxResults(Integer maxResults) {
    this.maxResults = maxResults;
  }
  public Integer getMaxResults() { return maxResults; }

  
  /**
   * Runs once before the corpus is processed, so the query file is read and the repository opened
   * once, not per document.
   */
  public void controllerExecutionStarted(Controller c)
    throws ExecutionException {
    startup();
  }

  public void controllerExecutionFinished(Controller c)
    throws ExecutionException {
    shutdown();
  }

  /**
   * No cleanup on abort; the repository is left as it is.
   */
  public void controllerExecutionAborted(Controller c, Throwable t)
    throws ExecutionException {}

  public void startup() throws ExecutionException {
    System.out.println("This is the startup for the corpus");

    // Retrieve query from file
    if (! queryString.equals("")) {
       mQuery = queryString;
    }
    else {
      String location="";
      try {
          location = queryFileURL.getProtocol();
          // Only file URLs are accepted, since the URL is turned into a local path to be opened as
          // a file.
          if(!location.equals("file")) {
            throw new ExecutionException("Invalid protocol for query File URL: " + location);
          }
          location = Files.fileFromURL(queryFileURL).getPath();

          // The query file is always decoded as UTF-8.
          mQuery = readTextFile(location, "utf-8");
      }
      catch (IOException e) {
        throw new ExecutionException("Could not open file " + location + ": " + e);
      }
    }

    // open connection to Seseme server
    System.out.println("Trying to connect to Sesame repository: " +
      sesameServerURL + "/" + sesameRepositoryID);
    try {
      sesameRepository = new HTTPRepository(sesameServerURL.toString(),
        sesameRepositoryID);
      sesameRepository.initialize();
    }
    catch (RepositoryException e) {
      throw new ExecutionException("Exception when initializing repository: " + e);
    }
  }

  /**
   * Errors from closing are printed rather than thrown, so the end of a controller run does not
   * fail on them.
   */
  public void shutdown() {
    System.out.println("This is the shutdown method of OFAILocalNER");
    try {
      sesameRepository.shutDown();
    }
    catch (RepositoryException e) {
      System.err.println("Exception when shutting down repository: " + e);
    }
  }
 
  @Override
  public Resource init() throws ResourceInstantiationException {
    if (!isShownVersion) {
      // show only once
      System.out.println("Plugin version: $Id: OFAILocalNER.java 439 2009-03-25 20:18:51Z jdoe $");
      isShownVersion = true;
    }
    return super.init();
  }

  @SuppressWarnings("unchecked")
  public void execute() throws ExecutionException {
    interrupted = false;
    String query = mQuery;

    // get the document ID first

    if(this.document == null) {
      throw new ExecutionException("No document to process!");
    }

    AnnotationSet annotationSet;

    // A null or empty name selects the default annotation set.
    if ((docIdAnnSet == null) || docIdAnnSet.equals("")) {
      annotationSet = document.getAnnotations();
    }
    else {
      annotationSet = this.document.getAnnotations(docIdAnnSet);
    }

    AnnotationSet matchingAnnotationSet =
      annotationSet.get(docIdAnnType);

    if (matchingAnnotationSet.size() == 0) {
      	// No ID annotation found for this doc
      	System.out.println("No ID found for document");
        return;
    }
    // Only the first annotation the set's iterator returns is used when several ID annotations
    // exist.
    Annotation docIdAnn = matchingAnnotationSet.iterator().next();
    FeatureMap docIdFeatureMap = docIdAnn.getFeatures();
    String docId = (String)docIdFeatureMap.get(docIdFeature);

    if (docId == null) {
      	// No ID annotation found for this doc
      	System.out.println("No ID found for document");
        return;
    }

    System.out.println("Document id=" + docId);

    // Every occurrence of %id% in the template is replaced, in a local copy, so mQuery stays
    // reusable for the next document.
    query = query.replaceAll("%id%", docId);

    System.out.println("Using query:");
    System.out.println();
    System.out.println(query);

    // now query the repository
    
    HashMap<String, Vector<String[]>> mapValues = new HashMap<String,
      Vector<String[]>>();

    int count = 0;
    String[] bindingName = {};

    //open a connection to the repository
    try {
      RepositoryConnection repositoryConnection =
        sesameRepository.getConnection();
      TupleQueryResult result;
      try {
        // If preparing or evaluating the query fails, the connection is closed here before
        // rethrowing, because the finally block below is not yet in effect.
        result = repositoryConnection.prepareTupleQuery(
          QueryLanguage.SPARQL, query).evaluate();
      }
      catch (OpenRDFException e) {
        repositoryConnection.close();
        throw e;
      }
      System.out.println("Have the query evaluated: ");
      try {
        List<String> bindingNames = result.getBindingNames();
        bindingName = bindingNames.toArray(new String[0]);

        // bindingName[0] = the text key (e.g. city name)
        // bindingName[1..n] = the feature keys (e.g. Koelnbahnhof feature "PARKLANE")
        // make sure there is at least one returned binding

        if (bindingName.length == 0) {
          throw new ExecutionException ("Query must return at least one variable");
        }

        // With maxResults 100 and 250 rows, only the first 100 are read, whatever keys they share.
        while (result.hasNext() && (count < maxResults)) {
          BindingSet bindingSet = result.next();
          String keyBinding = bindingSet.getValue(bindingNames.get(0)).stringValue();
          // Keys are stored lower-cased so a case-insensitive match can be found again by
          // lower-casing the matched text.
          if (ignoreCase) {
            keyBinding=keyBinding.toLowerCase();
          }
          // One slot per non-key variable: a query with variables name, lat, lon gives arrays of
          // length 2.
          String[] binding = new String[bindingName.length-1];
          Value value;

          // Get Key-Value pairs (Feature name and feature value)
          for(int j=1; j<bindingName.length; j++) {

            value = bindingSet.getValue(bindingNames.get(j));
            if (value == null) {
              // This feature's value has not been returned,
              // Insert placeholder: "FEATURE NOT FOUND"
              binding[j-1] = "$$FEATURENOTFOUND$$";
              System.err.println("Warning: SPARQL did not provide value for feature " +
                bindingName[j]);
            }
            else {
              binding[j-1] = value.stringValue();
            }
          }

          //handle multiple key -> multiple results
          Vector<String[]> bindingVector = mapValues.get(keyBinding);
          
          if (bindingVector == null) {
            bindingVector = new Vector<String[]>();
          }

          bindingVector.add(binding);
          mapValues.put(keyBinding,bindingVector);

          //increase the count
          count++;
        }
        System.out.println("Found results: " + count);
      }
      finally {
        result.close();
        repositoryConnection.close();
      }
    }
    catch (OpenRDFException e) {
      throw new ExecutionException("Error opening RDF: " + e);
    }

    // do nothing for empty results

    if (count == 0) {
      System.err.println("No result for this doc, doing nothing");
      return;
    }

    // Lookup all the keys

    AnnotationSet targetAnnotationSet;

    // Output goes to annotationSetName, which may differ from the set the ID was read from.
    if ((annotationSetName == null) || annotationSetName.equals("")) {
      targetAnnotationSet = this.document.getAnnotations();
    }
    else {
      targetAnnotationSet = this.document.getAnnotations(annotationSetName);
    }

    fireStatusChanged("Performing look-up in " + document.getName() + "...");

    String content = (document.getContent()).toString();


    // Build a single Pattern and run it against the text. This
    // is faster than running one Pattern against the document for each word
    // in the word list we're looking for.
    //
    // Goal pattern: \Qword1\E|\Qword2\E|...|\Qword...\E

    StringBuffer sbuff = new StringBuffer();
    boolean first = true;
    Matcher m = null;
    Matcher p = null;
    Matcher q = null;

    // The first alternative that matches wins, so each key must come before the keys it starts
    // with: in reverse order "Frankfurt am Main" precedes "Frankfurt".
    List<String> keys = new ArrayList<String>(mapValues.keySet());
    Collections.sort(keys, Collections.reverseOrder());
    for (String keyBinding: keys) {
      p = punctStartPattern.matcher(keyBinding);
      q = punctEndPattern.matcher(keyBinding);
      if(!first){
        sbuff.append("|");
      }
      else{
        first=false;
      }
      // \Q and \E quote the key so regex characters in it match literally.
      String s = "\\Q" + keyBinding + "\\E";
      // \b needs a word character on one side, so it is added only next to letters or digits; a
      // key ending in "." would otherwise fail to match before a space.
      if (wholeWordsOnly) {
        if (p.find()) {
          System.out.println("INITIAL_PUNCTUATION found: " + s);
        } else {
          s = "\\b" + s;
        }
        if (q.find()) {
          System.out.println("FINAL_PUNCTUATION found: " + s);
        }
	else {
          s = s + "\\b";
        }
      }
      sbuff.append(s);
    }
    System.out.println("Have created the pattern: " + sbuff.toString());

    // CANON_EQ lets canonically equivalent Unicode forms of a key match, such as a precomposed
    // versus a combining accent.
    int mode = Pattern.CANON_EQ;

    //  non sensitive -> insensitive case filtering
    if (ignoreCase) {
      mode = mode | Pattern.CASE_INSENSITIVE;
    }

    m =
          Pattern.compile(sbuff.toString(),
          mode).matcher(content);

    String stringFound;

    // Matches do not overlap: once a key matches a span, no other key is tried inside it.
    while (m.find()) {
      long startOffset = m.start();
      long endOffset = m.end();
      stringFound = content.substring((int) startOffset, (int) endOffset);
      String foundLowerCase = stringFound.toLowerCase();

      System.out.println("Found a match: " + stringFound + ", lower case is: " +
        foundLowerCase);

      String thisContent;
      // The map lookup key must match how keys were stored: lower-cased only when ignoreCase is
      // set.
      if (ignoreCase) {
        thisContent = foundLowerCase;
      }
      else {
        thisContent = stringFound;
      }

      Vector<String[]> aHashVector = mapValues.get(thisContent);

      // When the matched text is not literally a map key, one row of placeholders is used so the
      // span is still annotated with every feature name.
      if (aHashVector == null) {
          // Error, we should be able to find this match in the hash map
          System.err.println("Odd error - cannot find match " + thisContent +
                             " in hashmap!");
          aHashVector = new Vector<String[]>();

          String[] thisItem = new String[bindingName.length-1];
          for (int k = 0; k < thisItem.length; k++) {
            thisItem[k] = "$$FEATURENOTFOUND$$";
          }

          aHashVector.add(thisItem);
      }

      // Each stored row becomes its own annotation with the same offsets and type.
      ListIterator<String[]> bindingIter = aHashVector.listIterator();

      // Get matching keys from mapValues

      while (bindingIter.hasNext()) {
        String[] values = bindingIter.next();
        FeatureMap aFeatureMap = Factory.newFeatureMap();
        for(int k = 0; k < values.length; k++){
          // Feature names are shifted by one because bindingName[0] is the key variable, not a
          // feature.
          aFeatureMap.put(bindingName[k+1], values[k]);
        }
        try {
          targetAnnotationSet.add(
            startOffset, endOffset,
            annotationType, aFeatureMap);
        }
        catch (InvalidOffsetException e) {
          System.err.println("Invalid offset exception when annotating " + thisContent +
            " in doc " + document.getName());
        }
      }
    }

    // Reached only when the query gave rows; early returns above skip these events.
    fireProcessFinished();
    fireStatusChanged("Lookup complete!");

  }	// execute()

  /**
   * Reads the whole file into a string in the given encoding; the reader is closed even if reading
   * fails.
   */
  private static String readTextFile(String file, String encoding) throws IOException {
    // Open the file
    Reader reader;
    reader = new InputStreamReader(new FileInputStream(file), encoding);

    try {
      final StringWriter  sw = new StringWriter();
      // Copies 65536 characters at a time until read returns -1 at end of stream.
      final char[]        ac = new char[0x10000];
      for(;;) {
        final int k = reader.read(ac);
        if(k<0) break;
        sw.write(ac, 0, k);
      }
      return sw.toString();
    } finally { reader.close(); }
  }

}
