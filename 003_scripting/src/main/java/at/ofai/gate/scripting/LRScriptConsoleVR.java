/*
 * Swing view for a script console language resource: setTarget takes the engine and help text from
 * the console, and the Run, Load, Save and Clear buttons drive it. Run evaluates the command
 * area's text in that engine, shows input and result in the read-only log area, and records each
 * command that evaluated without an exception in consoleLog. Save writes consoleLog to a chosen
 * file and Clear empties both logs. Load evaluates a whole file in the same engine without adding
 * to consoleLog. init must run before setTarget, because setTarget writes to labels and the log
 * area that initComponents creates.
 */
package at.ofai.gate.scripting;

import gate.LanguageResource;
import gate.Resource;
import gate.creole.AbstractVisualResource;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

@SuppressWarnings("serial")
public class LRScriptConsoleVR extends AbstractVisualResource
  implements ActionListener {
  /**
   * Commands that evaluated without throwing, one per line; Save writes this rather than the text
   * in the log area, so help text, results and loaded files are not part of a saved log.
   */
  private StringBuffer consoleLog;
  private LRScriptConsole lr;
  private LanguageResource theLR;
  /**
   * The same engine instance the console holds, so bindings made by its init script, by earlier
   * commands or by loaded files stay visible to later evaluations.
   */
  private ScriptEngine scriptEngine;
  /**
   * Starting folder for both file choosers; null until a save or load succeeds, which JFileChooser
   * takes as the user's default folder.
   */
  private File currentFileChooserDir;

  // Variables declaration - do not modify
  private JPanel jPanelMain;
  private JButton runButton;
  private JButton saveButton;
  private JButton clearButton;
  private JButton loadButton;
  private JLabel titleLabel;
  private JLabel engineLabel;
  private JScrollPane commandScrollPane;
  private JScrollPane logScrollPane;
  private JSplitPane splitPane;
  private JTextArea logTextArea;
  private JTextArea commandTextArea;
  // End of variables declaration

  public LRScriptConsoleVR() { }

  @Override
  public Resource init() {
    // initComponents comes first because setTarget and the button handlers use the components it
    // creates.
    initComponents();
    consoleLog = new StringBuffer();
    return this;
  }

  @Override
  public void setTarget(Object target) {
    // Accepts only subclasses of LRScriptConsole; the base class itself is refused, since its init
    // always throws.
    if(!(target instanceof LRScriptConsole) || target.getClass() == LRScriptConsole.class) {
      throw new IllegalArgumentException("The LRScriptConsoleVisual can only be used with  LRs!\n"+
            target.getClass().toString() + " is not one of them!");
    }
    this.lr = (LRScriptConsole) target;
    // The console must already be initialised, otherwise getScriptEngine returns null and the
    // getFactory call below throws a NullPointerException.
    scriptEngine = lr.getScriptEngine();
    // display some information on the engine
    ScriptEngineFactory factory = scriptEngine.getFactory(); 
    String msg = "Engine: "+factory.getEngineName() 
            +" Version: "+ factory.getEngineVersion()
            +" Language: "+factory.getLanguageName()
            +" Version: "+factory.getLanguageVersion();
    engineLabel.setText(msg);
    titleLabel.setText("OFAI Script Console: " + lr.getScriptLanguage());
    // The help text read by initEngine opens the log; it goes to the display only, not to
    // consoleLog.
    logTextArea.append(lr.getHelpInfo());
  }

  @Override
  public void actionPerformed(ActionEvent e) {
  }

  private void initComponents() {
    jPanelMain = new JPanel();
    splitPane = new JSplitPane();
    commandScrollPane = new JScrollPane();
    commandTextArea = new JTextArea();
    logScrollPane = new JScrollPane();
    logTextArea = new JTextArea();
    runButton = new JButton();
    saveButton = new JButton();
    clearButton = new JButton();
    loadButton = new JButton();
    titleLabel = new JLabel();
    engineLabel = new JLabel();

    //======== splitPane ========
    {
      // With vertical orientation and resize weight 1.0, all extra or lost height goes to the top
      // (log) pane, and the command pane keeps its size.
      splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      splitPane.setResizeWeight(1.0);

      //======== commandScrollPane ========
      {
        commandScrollPane.setBorder(BorderFactory.createTitledBorder("Command"));

        //---- logTextArea ----
        logTextArea.setLineWrap(true);

        commandTextArea.setColumns(20);
        commandTextArea.setRows(5);
        commandScrollPane.setViewportView(commandTextArea);
      }
      // In a vertical split the right component is the bottom one, so the command area sits below
      // the log.
      splitPane.setRightComponent(commandScrollPane);

      //======== logScrollPane ========
      {
        logScrollPane.setBorder(BorderFactory.createTitledBorder("Log"));

        logTextArea.setColumns(20);
        // The log is read-only for the user; it changes only through the append and setText calls
        // in this class.
        logTextArea.setEditable(false);
        logTextArea.setRows(5);
        logScrollPane.setViewportView(logTextArea);
      }
      splitPane.setTopComponent(logScrollPane);
    }

    //---- runButton ----
    runButton.setText("Run");
    // Each button forwards to its own private handler; the view's own actionPerformed is not
    // involved.
    runButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        runButtonActionPerformed(e);
      }
    });

    //---- saveButton ----
    saveButton.setText("Save");
    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveButtonActionPerformed(e);
      }
    });

    //---- clearButton ----
    clearButton.setText("Clear");
    clearButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearButtonActionPerformed(e);
      }
    });

    //---- loadButton ----
    loadButton.setText("Load");
    loadButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        loadButtonActionPerformed(e);
      }
    });

    //---- titleLabel ----
    titleLabel.setText("Groovy Scripting Console");

    //---- engineLabel ----
    engineLabel.setText("Engine Verions: 2.0");

    GroupLayout thisLayout = new GroupLayout(this);
    this.setLayout(thisLayout);
    // Horizontal: split pane and labels span the width; the buttons share one trailing row with a
    // gap of at least 223 pixels that stretches so Clear stays at the right edge.
    thisLayout.setHorizontalGroup(
      thisLayout.createParallelGroup()
        .addGroup(thisLayout.createSequentialGroup()
          .addContainerGap()
          .addGroup(thisLayout.createParallelGroup()
            .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 315, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, thisLayout.createSequentialGroup()
              .addComponent(runButton)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(saveButton)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(loadButton)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 223, Short.MAX_VALUE)
              .addComponent(clearButton))
            .addComponent(titleLabel)
            .addComponent(engineLabel))
          .addContainerGap())
    );
    // Vertical: title, engine label, a fixed 19-pixel gap, then the split pane (preferred 420)
    // which takes the extra height, then the buttons aligned on their text baseline.
    thisLayout.setVerticalGroup(
      thisLayout.createParallelGroup()
        .addGroup(thisLayout.createSequentialGroup()
          .addContainerGap()
          .addComponent(titleLabel)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(engineLabel)
          .addGap(19, 19, 19)
          .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(runButton)
            .addComponent(saveButton)
            .addComponent(clearButton)
            .addComponent(loadButton))
          .addContainerGap())
    );
  }

  private void runButtonActionPerformed(ActionEvent e) {
      runCmd();
  }

  /**
   * Writes consoleLog, not the displayed log, to the chosen file, replacing its contents; the
   * starting folder moves to the file's parent only after the write succeeds.
   */
  private void saveButtonActionPerformed(ActionEvent e) {
    System.out.println("current dir is "+currentFileChooserDir);
    JFileChooser jc = new JFileChooser(currentFileChooserDir);
    int returnVal = jc.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File f = jc.getSelectedFile();
      // A null selection or one with an empty name is reported in the log and nothing is written.
      if(f == null || f.getName().equals("")) {
        logTextArea.append("=== not a valid file for saving\n");
      } else {
        try {
          FileWriter writer = new FileWriter(f);
          writer.write(consoleLog.toString());
          writer.close();
          currentFileChooserDir = new File(f.getParent());
          System.out.println("current dir is "+currentFileChooserDir);
          logTextArea.append("=== current log saved to file "+f.getName()+"\n");
        } catch(IOException ex) {
          logTextArea.append("=== error saving file: "+ex+"\n");
        }
      }
    } else { 
      logTextArea.append("=== nothing saved\n");
    }
  }

  private void clearButtonActionPerformed(ActionEvent e) {
    // Both the displayed log and consoleLog are reset, so a later Save holds only commands run
    // after this.
    logTextArea.setText("=== log cleared\n\n");
    consoleLog.setLength(0);
  }

  /**
   * Evaluates the whole chosen file in the shared engine; definitions it makes are available to
   * later commands, but its text is not added to consoleLog.
   */
  private void loadButtonActionPerformed(ActionEvent e) {
    System.out.println("current dir is "+currentFileChooserDir);
    JFileChooser jc = new JFileChooser(currentFileChooserDir);
    int returnVal = jc.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File f = jc.getSelectedFile();
      if(f == null || f.getName().equals("")) {
        logTextArea.append("=== not a valid file for loading\n");
      } else {
        try {
          FileReader reader = new FileReader(f);
          // Script errors are caught here and shown in the log; the reader is then closed and the
          // completion line appended either way, while an IOException from opening or closing
          // skips to the error message below.
          try {
            scriptEngine.eval(reader);
            currentFileChooserDir = new File(f.getParent());
            System.out.println("current dir is "+currentFileChooserDir);
          } catch(Exception ex) {
            ex.printStackTrace();
            logTextArea.append(ex.toString() + "\n\n");
          }
          reader.close();
          logTextArea.append("=== read and executed "+f.getName()+"\n");
        } catch(IOException ex) {
          logTextArea.append("=== error loading file: "+ex+"\n");
        }
      }
    } else { 
      logTextArea.append("=== nothing loaded\n");
    }
  }

  public static void main(String args[]) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        new Frame().setVisible(true);
      }
    });
  }


  /**
   * Empty command text is ignored. A leading "^" is stripped and asks for results over 80
   * characters to be cut to their first and last 40 with a count between: a 100-character result
   * shows 40 characters, " ...(20 more)... ", then the last 40.
   */
  private void runCmd() {
    String cmdText = commandTextArea.getText();
    boolean truncate = false;
    if(cmdText.equals("")) return;
    // a leading "^" requests a shortened display of long results
    if(cmdText.startsWith("^")) {
      cmdText = cmdText.substring(1);
      truncate = true;
    }
    logTextArea.append("<-- " + cmdText + "\n");
    Object result = null;
    logTextArea.append("--> ");
    try {
      result = scriptEngine.eval(cmdText);
      // A null result is replaced by the marker text so toString below has an object to call.
      if(result == null) {
        result = "[null]";
      }
      String s = result.toString();
      if(truncate) {
        int len = s.length();
        if(len > 80) {
          s = s.substring(0,40) 
                  + " ...(" + (len-80) + " more)... "
                  + s.substring(len-40,len);
        }
      }
      logTextArea.append(s+"\n\n");
      // The stripped text is recorded, so the saved log holds the commands without any "^" prefix.
      consoleLog.append(cmdText);
      consoleLog.append("\n");
    } catch(Exception ex) {
      ex.printStackTrace();
      logTextArea.append(ex.toString() + "\n\n");
    }
    // The command area is cleared after both success and failure, so a failing command has to be
    // retyped.
    commandTextArea.setText("");
  }

}
