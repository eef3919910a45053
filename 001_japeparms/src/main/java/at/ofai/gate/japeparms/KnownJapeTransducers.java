package at.ofai.gate.japeparms;

/**
 * An enumeration of class-names, human-readable names and plugin directory names for
 * versions of JAPE we know about, so one can conveniently select them.
 */
public enum KnownJapeTransducers {
    
  /**
   * Arguments are display name, transducer class name, and directory below the GATE plugins
   * directory.
   */
  JAPE_CLASSIC("JapeClassic", "gate.creole.Transducer", "ANNIE"),
  JAPE_PLUS("JapePlus", "gate.jape.plus.Transducer","JAPE_Plus"),
  // no plugin directory: the plugin directory URL parameter must be given
  JAPE_OFAIBACKREFS("JapeOFAIBackrefs",  "at.ofai.gate.japebackrefs.JAPEBackRefs","");

  private KnownJapeTransducers(String name, String className, String dirName) {
    this.name = name;
    this.className = className;
    this.directoryName = dirName;
  }

  private final String name;
  private final String className;
  private final String directoryName;

  /**
   * The human-readable name, which differs from name(); the CREOLE default "JAPE_CLASSIC" refers
   * to name().
   */
  public String getName() {
    return name;
  }

  public String getClassName() {
    return className;
  }

  public String getPluginDirectoryName() {
    return directoryName;
  }

  
}
