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
   * Holds only the text of commands that evaluated without an exception, never their results. Save
   * writes it out and Clear empties it.
   */
  private StringBuffer consoleLog;
  private LRScriptConsole lr;
  private LanguageResource theLR;
  private ScriptEngine scriptEngine;
  private File currentFileChooserDir;

  // Variables declaration - do not modify
  private JPanel jPanelMain;
  private JButton jButton1;
  private JButton jButton2;
  private JButton jButton3;
  private JButton jButton4;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JScrollPane jScrollPane2;
  private JScrollPane jScrollPane3;
  private JSplitPane jSplitPane1;
  private JTextArea jTextArea1;
  private JTextArea jTextArea2;
  // End of variables declaration

  public LRScriptConsoleVR() { }

  @Override
  public Resource init() {
    initComponents();
    consoleLog = new StringBuffer();
    return this;
  }

  @Override
  public void setTarget(Object target) {
    // Any subclass is accepted, but the base class itself is rejected because it never creates an
    // engine.
    if(!(target instanceof LRScriptConsole) || target.getClass() == LRScriptConsole.class) {
      throw new IllegalArgumentException("The LRScriptConsoleVisual can only be used with  LRs!\n"+
            target.getClass().toString() + " is not one of them!");
    }
    this.lr = (LRScriptConsole) target;
    // The target's init must already have run, otherwise there is no engine to query here.
    scriptEngine = lr.getScriptEngine();
    // display some information on the engine
    ScriptEngineFactory factory = scriptEngine.getFactory(); 
    String msg = "Engine: "+factory.getEngineName() 
            +" Version: "+ factory.getEngineVersion()
            +" Language: "+factory.getLanguageName()
            +" Version: "+factory.getLanguageVersion();
    jLabel2.setText(msg);
    jLabel1.setText("OFAI Script Console: " + lr.getScriptLanguage());
    // The help text is appended, so it stays at the top of the log until Clear is pressed.
    jTextArea1.append(lr.getHelpInfo());
  }

  /**
   * Required by ActionListener. Each button is wired to its own listener instead.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
  }

  private void initComponents() {
    jPanelMain = new JPanel();
    jSplitPane1 = new JSplitPane();
    jScrollPane2 = new JScrollPane();
    jTextArea2 = new JTextArea();
    jScrollPane3 = new JScrollPane();
    jTextArea1 = new JTextArea();
    jButton1 = new JButton();
    jButton2 = new JButton();
    jButton3 = new JButton();
    jButton4 = new JButton();
    jLabel1 = new JLabel();
    jLabel2 = new JLabel();

    //======== jSplitPane1 ========
    {
      jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
      // A weight of 1.0 gives all extra height to the top component, the log, while the command
      // area keeps its size.
      jSplitPane1.setResizeWeight(1.0);

      //======== jScrollPane2 ========
      {
        jScrollPane2.setBorder(BorderFactory.createTitledBorder("Command"));

        //---- jTextArea1 ----
        jTextArea1.setLineWrap(true);

        jTextArea2.setColumns(20);
        jTextArea2.setRows(5);
        jScrollPane2.setViewportView(jTextArea2);
      }
      jSplitPane1.setRightComponent(jScrollPane2);

      //======== jScrollPane3 ========
      {
        jScrollPane3.setBorder(BorderFactory.createTitledBorder("Log"));

        jTextArea1.setColumns(20);
        // The log is read-only; all commands are typed into the lower area.
        jTextArea1.setEditable(false);
        jTextArea1.setRows(5);
        jScrollPane3.setViewportView(jTextArea1);
      }
      jSplitPane1.setTopComponent(jScrollPane3);
    }

    //---- jButton1 ----
    jButton1.setText("Run");
    jButton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton1ActionPerformed(e);
      }
    });

    //---- jButton2 ----
    jButton2.setText("Save");
    jButton2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton2ActionPerformed(e);
      }
    });

    //---- jButton3 ----
    jButton3.setText("Clear");
    jButton3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton3ActionPerformed(e);
      }
    });

    //---- jButton4 ----
    jButton4.setText("Load");
    jButton4.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton4ActionPerformed(e);
      }
    });

    //---- jLabel1 ----
    jLabel1.setText("Groovy Scripting Console");

    //---- jLabel2 ----
    jLabel2.setText("Engine Verions: 2.0");

    GroupLayout thisLayout = new GroupLayout(this);
    this.setLayout(thisLayout);
    thisLayout.setHorizontalGroup(
      thisLayout.createParallelGroup()
        .addGroup(thisLayout.createSequentialGroup()
          .addContainerGap()
          .addGroup(thisLayout.createParallelGroup()
            .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 315, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, thisLayout.createSequentialGroup()
              .addComponent(jButton1)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(jButton2)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(jButton4)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 223, Short.MAX_VALUE)
              .addComponent(jButton3))
            .addComponent(jLabel1)
            .addComponent(jLabel2))
          .addContainerGap())
    );
    thisLayout.setVerticalGroup(
      thisLayout.createParallelGroup()
        .addGroup(thisLayout.createSequentialGroup()
          .addContainerGap()
          .addComponent(jLabel1)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(jLabel2)
          .addGap(19, 19, 19)
          .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(jButton1)
            .addComponent(jButton2)
            .addComponent(jButton3)
            .addComponent(jButton4))
          .addContainerGap())
    );
  }

  private void jButton1ActionPerformed(ActionEvent e) {
      runCmd();
  }

  /**
   * Save writes the command log, overwriting the chosen file. A selection with an empty name is
   * rejected.
   */
  private void jButton2ActionPerformed(ActionEvent e) {
    System.out.println("current dir is "+currentFileChooserDir);
    JFileChooser jc = new JFileChooser(currentFileChooserDir);
    int returnVal = jc.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File f = jc.getSelectedFile();
      if(f == null || f.getName().equals("")) {
        jTextArea1.append("=== not a valid file for saving\n");
      } else {
        try {
          FileWriter writer = new FileWriter(f);
          writer.write(consoleLog.toString());
          writer.close();
          // The directory is remembered so that the next chooser opens there.
          currentFileChooserDir = new File(f.getParent());
          System.out.println("current dir is "+currentFileChooserDir);
          jTextArea1.append("=== current log saved to file "+f.getName()+"\n");
        } catch(IOException ex) {
          jTextArea1.append("=== error saving file: "+ex+"\n");
        }
      }
    } else { 
      jTextArea1.append("=== nothing saved\n");
    }
  }

  private void jButton3ActionPerformed(ActionEvent e) {
    // Clears both the visible log and the saved command history, so a later Save starts empty.
    jTextArea1.setText("=== log cleared\n\n");
    consoleLog.setLength(0);
  }

  /**
   * Load evaluates a whole file in the same engine, so whatever it defines stays available to
   * later commands.
   */
  private void jButton4ActionPerformed(ActionEvent e) {
    System.out.println("current dir is "+currentFileChooserDir);
    JFileChooser jc = new JFileChooser(currentFileChooserDir);
    int returnVal = jc.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File f = jc.getSelectedFile();
      if(f == null || f.getName().equals("")) {
        jTextArea1.append("=== not a valid file for loading\n");
      } else {
        try {
          FileReader reader = new FileReader(f);
          try {
            scriptEngine.eval(reader);
            // The directory is remembered only when evaluation succeeds.
            currentFileChooserDir = new File(f.getParent());
            System.out.println("current dir is "+currentFileChooserDir);
          } catch(Exception ex) {
            ex.printStackTrace();
            jTextArea1.append(ex.toString() + "\n\n");
          }
          reader.close();
          jTextArea1.append("=== read and executed "+f.getName()+"\n");
        } catch(IOException ex) {
          jTextArea1.append("=== error loading file: "+ex+"\n");
        }
      }
    } else { 
      jTextArea1.append("=== nothing loaded\n");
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
   * An empty command is ignored. A leading "^" is stripped and enables truncation of results
   * longer than 80 characters. For example, a 100-character result shows the first 40 characters,
   * "...(20 more)...", and then the last 40.
   */
  private void runCmd() {
    String cmdText = jTextArea2.getText();
    boolean truncate = false;
    if(cmdText.equals("")) return;
    // a leading "^" requests a shortened display of long results
    if(cmdText.startsWith("^")) {
      cmdText = cmdText.substring(1);
      truncate = true;
    }
    jTextArea1.append("<-- " + cmdText + "\n");
    Object result = null;
    jTextArea1.append("--> ");
    try {
      result = scriptEngine.eval(cmdText);
      if(result == null) {
        // A null result is shown as "[null]" so that the "--> " line always gets a value.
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
      jTextArea1.append(s+"\n\n");
      // Only commands that succeed are logged, and without the "^" prefix, so the saved log can be
      // replayed.
      consoleLog.append(cmdText);
      consoleLog.append("\n");
    } catch(Exception ex) {
      ex.printStackTrace();
      jTextArea1.append(ex.toString() + "\n\n");
    }
    // The command area is cleared whether the evaluation succeeded or failed.
    jTextArea2.setText("");
  }

}
