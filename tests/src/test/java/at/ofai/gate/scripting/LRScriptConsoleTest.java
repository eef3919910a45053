/*
 * Tests for the LRScriptConsole language resources and their window. A single document named
 * "console doc" is created once for the class. Each console, chosen by its language suffix, must
 * find that document by name through a getDocument function in its script engine. The Groovy case
 * also checks that a run.properties file in the plugin folder is turned into system properties.
 * The window test builds the Swing view for a Groovy console, finds its labels, text areas and
 * buttons by walking the component tree, types commands, clicks Run and Clear, and compares the
 * log text.
 */
package at.ofai.gate.scripting;

import static at.ofai.gate.GateTestSupport.*;
import static org.junit.Assert.*;

import gate.Document;
import gate.Factory;
import gate.LanguageResource;
import gate.VisualResource;
import gate.gui.NameBearerHandle;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngine;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LRScriptConsoleTest {

  private static Document document;

  @BeforeClass
  public static void loadPluginAndDocument() throws Exception {
    registerPlugin("003_scripting");
    document = newDocument("console doc", "text");
  }

  @AfterClass
  public static void deleteDocument() {
    Factory.deleteResource(document);
  }

  /**
   * getScriptEngine is called by reflection because LanguageResource does not declare it. The
   * console is deleted before the result is returned.
   */
  private static Object lookUpDocumentIn(String language) throws Exception {
    LanguageResource console = (LanguageResource)
        Factory.createResource("at.ofai.gate.scripting.LRScriptConsole" + language);
    ScriptEngine engine = (ScriptEngine) console.getClass().getMethod("getScriptEngine").invoke(console);
    Object found = engine.eval("getDocument(\"console doc\")");
    Factory.deleteResource(console);
    return found;
  }

  @Test
  public void eachConsoleFindsALoadedDocumentByNameAndSetsRunProperties() throws Exception {
    // The file must exist before the Groovy console is created. It is deleted in finally so that
    // the later consoles start without it.
    File runProperties = new File(projectFolder("003_scripting").getPath(), "run.properties");
    Files.write(runProperties.toPath(), "ofai.console.test=set\n".getBytes("UTF-8"));
    try {
      assertSame(document, lookUpDocumentIn("Groovy"));
      assertEquals("set", System.getProperty("ofai.console.test"));
    } finally {
      runProperties.delete();
    }
    assertSame(document, lookUpDocumentIn("JRuby"));
    assertSame(document, lookUpDocumentIn("Javascript"));
    assertSame(document, lookUpDocumentIn("Jython"));
  }

  /**
   * Depth-first, so components inside nested containers are found too, in the order they were
   * added.
   */
  private static <T extends Component> List<T> all(Container container, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for(Component component : container.getComponents()) {
      if(type.isInstance(component)) found.add(type.cast(component));
      if(component instanceof Container) found.addAll(all((Container) component, type));
    }
    return found;
  }

  /**
   * Clicks every button whose text equals the given label, not just the first one.
   */
  private static void click(VisualResource window, String button) {
    for(AbstractButton candidate : all((Container) window, AbstractButton.class)) {
      if(candidate.getText().equals(button)) candidate.doClick();
    }
  }

  @Test
  public void consoleWindowRunsCommandsAndClears() throws Exception {
    LanguageResource console = (LanguageResource)
        Factory.createResource("at.ofai.gate.scripting.LRScriptConsoleGroovy");
    new NameBearerHandle(console, null); // as GATE Developer lists the console among its resources
    VisualResource window = (VisualResource)
        Factory.createResource("at.ofai.gate.scripting.LRScriptConsoleVR");
    window.setTarget(console);
    List<JLabel> header = all((Container) window, JLabel.class);
    assertEquals("OFAI Script Console: groovy", header.get(0).getText());
    assertTrue(header.get(1).getText().startsWith("Engine: Groovy Scripting Engine"));
    JTextArea log = null, command = null;
    // The editable area takes commands; the read-only one is the log.
    for(JTextArea area : all((Container) window, JTextArea.class)) {
      if(area.isEditable()) command = area; else log = area;
    }
    assertTrue(log.getText().startsWith("Groovy script console."));

    log.setText("");
    // Each command is run in turn, and the log echoes it after "<--" and its result after "-->",
    // showing null as [null]. The leading ^ is not echoed. The 100-character result is cut to 40
    // x's, a marker for the 20 left out, then the last 40 x's (40 + 20 + 40 = 100). An unknown
    // name logs a ScriptException.
    for(String typed : new String[] {"getDocument('console doc').name", "null", "^'x' * 100", "nosuch"}) {
      command.setText(typed);
      click(window, "Run");
    }
    String x40 = new String(new char[40]).replace('\0', 'x');
    assertTrue(log.getText(), log.getText().startsWith("<-- getDocument('console doc').name\n--> console doc\n\n"
        + "<-- null\n--> [null]\n\n<-- 'x' * 100\n--> " + x40 + " ...(20 more)... " + x40 + "\n\n"
        + "<-- nosuch\n--> javax.script.ScriptException: "));
    assertTrue(log.getText().contains("nosuch"));
    // Running a command empties the command area.
    assertEquals("", command.getText());

    click(window, "Clear");
    assertEquals("=== log cleared\n\n", log.getText());
    Factory.deleteResource(window);
    Factory.deleteResource(console);
  }
}
