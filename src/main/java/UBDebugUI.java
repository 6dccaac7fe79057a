/*
 * Runs an AWT front end that loads a UBasic script, lists it with numbered lines and drives a
 * UBEngine through start, step, run and stop, while a UBPVFUI window shows parameter and function
 * values. A script comes from a .BAS file (browse or drop) or from supplied text, and every line
 * passes through checkLine, which collects @TITLE, @PARAM and @DEFAULT directives into paramlist,
 * defaultlist and the pvf rows. Pressing Start hands the breakpoint and currentscript to the
 * engine, starts it, then pushes the default values; the engine reports back through the UBUI
 * methods aboutToExecute, setVar, returnValue, displayMsg and scriptEnd. Directory, camera list
 * and script name are kept in a properties file in the working directory, read on the first
 * getProperty call and written when the window closes.
 */
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

public class UBDebugUI extends Frame implements UBUI, FilenameFilter, WindowListener, ItemListener, DropTargetListener, ActionListener
{
  // constants

  static final String TITLE = "UBasic Debugger for CHDK - Alex Moran";

  /**
   * Line terminator used for the message area and for each line stored in currentscript.
   */
  static final String CRLF = "\r\n";

  /**
   * In the stored camera property every name is followed by this delimiter, the last one included,
   * for example "Generic;Other;".
   */
  static final char CAMDELIM = ';';
  /**
   * Compared against an upper-cased file name, so ".bas", ".Bas" and so on all match.
   */
  static final String BAS = ".BAS";

  static final char   ATSIGN     = '@';
  /**
   * The directive prefixes end with a space and are matched against an upper-cased copy of the
   * line, so case does not matter but a blank must follow the keyword.
   */
  static final String ATTITLE    = "@TITLE ";
  static final String ATPARAM    = "@PARAM ";
  static final String ATDEFAULT  = "@DEFAULT ";

  static final String USERDIR = "user.dir";
  /**
   * A relative name, so the file is read and written in the current working directory.
   */
  static final String PROPS = "UBDBG.properties";
  static final String PROPT = "UBDBG Properties - Alex Moran (alex@mail.example)";
  static final String DIRECTORY = "directory";
  static final String CAMERA = "camera";
  static final String SFILE = "script";

  static final String BRWBUT = "Browse";
  static final String EDITBUT = "Edit";

  static final String STARTBUT = "Start";
  static final String STEPBUT = "Step";
  static final String RUNBUT = "Run";
  static final String SETBUT  = "Set";
  static final String STOPBUT = "Stop";
  static final String SAVEBUT = "Save Log";

  static final String BREAK = "Break - ";
  static final String DIRLBL = "Directory";
  static final String CAMLBL = "    Camera";
  static final String SCRLBL = "    Script";

  static final String CHOOSE = "Script to Load";
  static final String DEFAULTCAMERA = "Generic";
  /**
   * Size of functionlist; returnValue stops registering new function names once it is full.
   */
  static final int MAXFUNS = 50;

  // GUI elements
  Image chdkicon = null;
  /**
   * Receives this frame as its UBUI callback target.
   */
  UBEngine engine;
  UBPVFUI pvf;

  TextField directory;
  Choice camera;

  TextField depth;

  TextField scriptfile;
  Label slabel;
  TextField pvalue;
  /**
   * Each item reads "n. text"; the breakpoint line additionally carries the BREAK prefix.
   */
  List script;
  TextArea message;
  Button browse, edit, startstep, run, stop, save;

  FileDialog saveDialog;

  // internal state
  boolean started = false;
  boolean loaded = false;
  boolean pprompts = true;
  Properties props = new Properties();

  /**
   * One character per parameter letter, in the order the rows were added to pvf, so a letter's
   * index here is its pvf row index.
   */
  String paramlist = "";
  String defaultlist = "";
  /**
   * Function names seen by returnValue, filled from index 0 upwards; the first null marks the
   * first free slot, and each index matches the pvf function row.
   */
  String[] functionlist = new String[MAXFUNS];

  // current directory path
  String cpath;
  DropTarget droptarget = null;
  FileDialog chooser = null;
  /**
   * Whole script text with CRLF line ends, handed to the engine on Start and to the editor.
   */
  String currentscript = "";

  boolean threadwaiting = false;

  /**
   * One-based line number of the single breakpoint, or -1 for none; the matching list index is
   * breakpoint-1.
   */
  int breakpoint = -1;
  int functionreturnvalue = 'a';

  /**
   * Builds the window; if the engine reports that its native library is missing it shows the frame
   * with an error and returns early, so properties are not read and the chooser stays null.
   */
  public UBDebugUI()
  {
    addWindowListener(this);
    // The icon is looked up as a resource beside this class.
    chdkicon = Toolkit.getDefaultToolkit ().getImage(this.getClass().getResource("chdk.gif"));
    setIconImage( chdkicon );

    saveDialog = new FileDialog(this,"Save File...",FileDialog.SAVE);

    setFont(new Font("TimesRoman", Font.PLAIN, 12));
    setBackground(Color.lightGray);

    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(1, 2, 1, 2);
    constraints.fill = GridBagConstraints.HORIZONTAL;

    // *** add directory label ***
    constraints.gridwidth = 4;
    constraints.gridheight = 1;
    constraints.weightx = 0;
    constraints.weighty = 0;

    Label label = new Label(DIRLBL);
    constraints.gridx = 0;
    constraints.gridy = 0;
    layout.setConstraints(label, constraints);
    add(label);

    // *** add directory text box ***
    constraints.gridwidth = 5;
    directory = new TextField("", 80);
    directory.setBackground(Color.cyan);
    directory.setForeground(Color.black);
    constraints.gridx = 0;
    constraints.gridy = 1;
    layout.setConstraints(directory, constraints);
    add(directory);

    // *** add browse button ***
    constraints.gridwidth = 1;
    browse = new Button(BRWBUT);
    browse.addActionListener (this);
    constraints.gridx = 5;
    constraints.gridy = 1;
    layout.setConstraints(browse, constraints);
    add(browse);

    constraints.gridwidth = 1;

    // *** add camera label ***
    Label label1 = new Label(CAMLBL);
    constraints.gridx = 0;
    constraints.gridy = 2;
    layout.setConstraints(label1, constraints);
    add(label1);

    // *** add script label ***
    Label label3 = new Label(SCRLBL);
    constraints.gridx = 2;
    constraints.gridy = 2;
    layout.setConstraints(label3, constraints);
    add(label3);

    // *** add camera choice ***
    camera = new Choice();
    camera.setBackground(Color.cyan);
    camera.setForeground(Color.black);
    constraints.gridx = 0;
    constraints.gridy = 3;
    layout.setConstraints(camera, constraints);
    add(camera);

    // *** add script text box***
    constraints.gridwidth = 3;
    scriptfile = new TextField("", 20);
    scriptfile.setBackground(Color.cyan);
    scriptfile.setForeground(Color.black);
    constraints.gridx = 2;
    constraints.gridy = 3;
    layout.setConstraints(scriptfile, constraints);
    add(scriptfile);

    // Dropping a file or folder onto the script name field is handled by drop below.
    droptarget = new DropTarget(scriptfile, this);

    // *** add edit button ***
    edit = new Button(EDITBUT);
    edit.addActionListener (this);
    constraints.gridx = 5;
    constraints.gridy = 3;
    layout.setConstraints(edit, constraints);
    add(edit);

    Font fixedfont = new Font("Courier", Font.PLAIN, 12);

    // *** add script title label ***
    constraints.gridwidth = 4;
    slabel = new Label("");
    constraints.gridx = 1;
    constraints.gridy = 6;
    layout.setConstraints(slabel, constraints);
    add(slabel);

    // *** add script listing ***
    constraints.gridwidth = 6;
    // The listing fills both directions and takes vertical weight 10, so it absorbs resizing; the
    // message area below resets weighty to 0.
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weighty = 10;
    script = new List(15);
    script.setFont(fixedfont);
    constraints.gridx = 0;
    constraints.gridy = 7;
    layout.setConstraints(script, constraints);
    add(script);
    // An AWT List fires an action event on double-click, which actionPerformed uses to toggle a
    // breakpoint.
    script.addActionListener(this);

    // *** add message area ***
    constraints.weighty = 0;
    message = new TextArea(5, 60);
    constraints.gridx = 0;
    constraints.gridy = 8;
    layout.setConstraints(message, constraints);
    add(message);

    // *** add buttons ***
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridwidth = 2;

    startstep = new Button(STARTBUT);
    startstep.addActionListener (this);
    run = new Button(RUNBUT);
    run.addActionListener (this);
    stop = new Button(STOPBUT);
    stop.addActionListener (this);
    save = new Button(SAVEBUT);
    save.addActionListener (this);

    constraints.gridx = 0;
    constraints.gridy = 10;
    layout.setConstraints(startstep, constraints);
    add(startstep);

    constraints.gridx = 2;
    constraints.gridy = 10;
    layout.setConstraints(run, constraints);
    add(run);

    constraints.gridx = 3;
    constraints.gridy = 10;
    layout.setConstraints(stop, constraints);
    add(stop);

    constraints.gridx = 5;
    constraints.gridy = 10;
    layout.setConstraints(save, constraints);
    add(save);

    // initialise buttons
    startstep.setEnabled (false);
    run.setEnabled (false);
    stop.setEnabled (false);

    setTitle(TITLE);

    for (int i=0; i<MAXFUNS; i++)
      functionlist[i] = null;

    // Created before the engine so pvf exists by the time engine callbacks arrive.
    pvf = new UBPVFUI(this);

    // setup UBasic engine
    engine = new UBEngine(this);
    if ( !engine.isLoaded() )
    {
      message.append("Error - failed to load native library\r\n");

      pack();
      setLocation(50, 50);
      setVisible(true);

      return;
    }

    // get saved properties
    String sname = getProperty(SFILE);
    String clist = getProperty(CAMERA);
    // An empty or missing camera property falls back to the single default entry.
    if ( clist.trim().length() == 0 )
      camera.addItem(DEFAULTCAMERA);
    else
    {
      // add camera names to list
      int i = 0;
      int p = 0;
      // Walks the delimited list; for "Generic;Other;" it takes 0..7 "Generic", moves to 8, takes
      // "Other" up to 13, moves to 14 and stops at the end.
      while ( i < clist.length() ) {
        p = clist.indexOf(CAMDELIM,i);
        camera.addItem(clist.substring(i,p));
        i = p + 1;
      }
    }

    // was the directory in properties file?
    cpath = getProperty(DIRECTORY);

    // no - use where program was started
    if ( cpath.length() == 0 )
    {
      // First run: fall back to the directory the program was started in, with a separator
      // appended.
      cpath = System.getProperty(USERDIR) + File.separator;
    }

    scriptfile.setText(sname);
    directory.setText(cpath);
    // cpath is joined straight to the file name, so it is expected to end with a separator. The
    // chooser, drop and start directory paths provide one.
    if ( sname.length() > 0 )
      loadFile(cpath + sname);

    pack();
    setLocation(50, 50);
    setVisible(true);

    // The parameter window is shown after the main frame has been packed and made visible.
    pvf.display();

    scriptfile.requestFocus();

    // *** setup file to load choice dialog ***
    chooser = new FileDialog(this, CHOOSE, FileDialog.LOAD);
    chooser.setFilenameFilter( this );

    // Engine initialisation runs last, after the script, if any, has been loaded and the UI is up.
    engine.init();
  }

  // implementation of FilenameFilter interface
  public boolean accept(File dir, String name)
  {
    if ( name.length() > BAS.length() )
    {
      String t = name.toUpperCase();

      // check if tail ends with .BAS
      if ( t.endsWith(BAS)  )
        return true;
    }

    return false;
  }

  public void updateVar(char n, int v)
  {
    // Passes a variable value straight on to the engine.
    engine.updateVar(n, v);
  }

  // called when application need to modify onscreen parameter values
  public void setPropVal (int id, int v)
  {
    // Both calls delegate to the parameter window by row id.
    pvf.setPropValue(id, v);
  }
  public int getPropVal (int id, int v)
  {
    return pvf.getPropValue(id, v);
  }

  // returns the onscreen value for a named function, adding it to the list if new
  public int returnValue(String key, int v)
  {
    // n stays -1 unless the key is found; i ends at the match, at the first free slot, or at
    // MAXFUNS when the table is full with no match.
    int n = -1;
    int i;

    for (i=0; i<MAXFUNS && functionlist[i] != null; i++)
    {
      if ( functionlist[i].equals(key) )
      {
        n = i;
        break;
      }
    }

    // is there room for it?
    if ( i < MAXFUNS )
    {
      // not in list - add it
      if ( n == -1 )
      {
        functionlist[i] = key;
        pvf.addFV(key + "=" + v);
      }
    }
    else
    {
      // Full table with an unknown key: the caller's own value is returned unchanged.
      message.append("Maximum number of functions exceeded\r\n");
      return v;
    }

    // Works because functionlist and the pvf function rows are filled in the same order and
    // cleared together in readLines.
    return pvf.getFunctionValue(i, v);
  }

  // parse script text and load it
  public void setScript(String text)
  {
    try
    {
      // The text is encoded with the platform charset and readLines decodes with the same default,
      // then it goes through the same parsing as a file.
      ByteArrayInputStream bi = new ByteArrayInputStream( text.getBytes() );
      int rc = readLines(bi);
      message.append("" + rc + " lines loaded" + CRLF);

      bi.close();
    }
    catch (Exception e)
    {
      message.append("file loading error ... " + e + CRLF);
    }
  }

  // read script in from associated text file
  int loadFile(String file)
  {
    int rc = 0;

    try
    {
      rc = read(file);
      message.append("" + rc + " lines loaded" + CRLF);
    }
    catch (Exception e)
    {
      message.append("file loading error ... " + e + CRLF);
    }

    return rc;
  }

  public int readLines(InputStream ins) throws IOException
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(ins));

    // Old parameter rows, function rows and letter lists are cleared first, so nothing from a
    // previous script survives.
    pvf.clearParams();
    pvf.clearFunctions();

    paramlist = "";
    defaultlist = "";
    for (int i=0; i<MAXFUNS; i++)
      functionlist[i] = null;

    int n = 0;
    String line;

    // clear current script
    script.removeAll();
    // The list is hidden while it fills and shown again when all lines are in.
    script.setVisible(false);
    currentscript = "";
    // A new script drops any breakpoint, since it referred to the old listing.
    breakpoint = -1;

    // process script line by line
    while ( (line = in.readLine()) != null )
    {
      // Directives are parsed from the trimmed line, while the listing and currentscript keep the
      // line as written.
      checkLine(line.trim());
      n++;
      script.add("" + n + ". " + line);
      currentscript += (line + CRLF);
    }
    script.setVisible(true);
    // Start is enabled even when no lines were read.
    startstep.setEnabled (true);

    return n;
  }

  public int read(String filename) throws IOException
  {
    int n = 0;

    InputStream ins = null;

    // The title is cleared because only an @TITLE line in the new script sets it again.
    slabel.setText("");
    message.append("opening " + filename + CRLF);
    ins = new FileInputStream(filename);
    n = readLines(ins);

    // tidy up
    ins.close();

    return n;
  }


/*
   this is what we're parsing:

   @TITLE :2 mmm_sc v0.1

   @PARAM wavefreq
   @DEFAULT wavefreq 3

*/
  void checkLine(String line)
  {
    if ( line.length() > 0 && line.charAt(0) == ATSIGN )
    {
      String p = line.toUpperCase();
      if ( p.startsWith(ATTITLE) )
      {
        slabel.setText(line.substring(ATTITLE.length()));
      }


      else if ( p.startsWith(ATPARAM) )
      {
        int len = line.length();
        int start = ATPARAM.length();
        String name = "";
        char letter = '.';

        // find beginning of parameter name char
        for (int i=start; i<len; i++)
        {
          if ( line.charAt(i) != ' ' && line.charAt(i) != '\t' )
          {
            // first letter of name
            if ( letter == '.' )
              letter = line.charAt(i);
            else
            {
              name = line.substring(i);
              break;
            }
          }
        }

        // it's got a name
        if ( letter != '.' )
        {
          // A letter listed twice is appended twice; indexOf elsewhere always finds its first row.
          paramlist += letter;
          pvf.addPV(letter + " " + name);
        }
      }


      else if ( p.startsWith(ATDEFAULT) )
      {
        int len = line.length();
        int start = ATDEFAULT.length();
        String value = "";
        char letter = '.';

        // find beginning of parameter name char
        for (int i=start; i<len; i++)
        {
          if ( line.charAt(i) != ' ' && line.charAt(i) != '\t' )
          {
            // first letter of name
            if ( letter == '.' )
              letter = line.charAt(i);
            else
            {
              // Only a space ends the value, so "@DEFAULT a 3 sec" yields 'a' and "3", but a tab
              // would not cut it off.
              value = line.substring(i);

              // remove stuff after value
              int j = value.indexOf(' ');
              if ( j >= 0 )
                value = value.substring(0, j);

              break;
            }
          }
        }

        // it's got a name
        if ( letter != '.' )
        {
          // The @PARAM must already have been read, so @DEFAULT lines have to come after their
          // @PARAM lines.
          int n = paramlist.indexOf(letter);

          if ( n < 0 )
          {
          message.append("DEFAULT for " + letter + " but no @PARAM statement" + CRLF);
          }
          else
          {
            // The value is attached to the parameter's row n in pvf.
            pvf.appendPV(value, n);
            defaultlist += letter;
          }
        }
      }
    }
  }

  /**
   * Any failure is swallowed; loaded then stays false, so the next getProperty tries again.
   */
  void loadProperties(String file)
  {
    try
    {
      FileInputStream f = new FileInputStream(file);
      BufferedInputStream rdata = new BufferedInputStream(f);
      props.load(rdata);

      // tidy up
      f.close();
      loaded = true;
    }
    catch (Exception e) {}
  }

  /**
   * Returns false on any failure instead of throwing.
   */
  boolean saveProperties(String file)
  {
    try
    {
      FileOutputStream f = new FileOutputStream(file);
      BufferedOutputStream wdata = new BufferedOutputStream(f);
      props.store(wdata, PROPT);
      wdata.flush();
      wdata.close();

      return true;
    }
    catch (Exception e)
    {
      // fell over saving properties
      return false;
    }
  }

  /**
   * Never returns null; a missing key yields an empty string.
   */
  public String getProperty(String key)
  {
    if ( !loaded )
      loadProperties(PROPS);

    String s = props.getProperty(key);
    if ( s == null )
      s = "";
    return s;
  }

  public void putProperty(String key, String value)
  {
    // Only changes the in-memory table; nothing is written until saveProperties.
    props.put(key, value);
  }



  // interface ActionListener
  public void actionPerformed(ActionEvent evt)
  {
    String file = "";

    Object x = evt.getSource();

    if ( x == browse )
    {
      chooser.setDirectory(directory.getText());
      // FileDialog is modal, so execution waits here until the user closes the chooser.
      chooser.setVisible(true);

      cpath = chooser.getDirectory();
      directory.setText(cpath);
      file = chooser.getFile();
      if ( file == null )
        message.append("no file selected ...\r\n");
      else
      {
        scriptfile.setText(file);
        if ( file.length() > 0 )
          loadFile(cpath + file);
      }
    }
    else if ( x == edit )
    {
      // open the current script in the editor
      UBScriptEditor ed = new UBScriptEditor(this,true);
      // The editor is given the current title and the full script text.
      ed.edit(slabel.getText(), currentscript);
    }
    else if ( x == startstep )
    {
      // start/step
      if ( !started )
      {
        message.append("starting ...\r\n");
        started = true;
        setButtons (started);
        // Breakpoint and script are passed before startScript, and defaults are pushed only after
        // it.
        engine.setBreak(breakpoint);
        engine.setScript(currentscript);
        engine.startScript();
        setdefaults();   // set defaults
      }
      else
        engine.stepScript();
    }
    else if ( x == run )
    {
      // run
      if ( started )
        engine.runScript();
    }
    else if ( x == stop )
    {
      // stop
      message.append("stopping ...\r\n");
      // Stop disables every control, Start included; scriptEnd later restores them through
      // setButtons(false).
      disableButtons();
      engine.stopScript();
    }
    else if ( x == script )
    {
      // toggle breakpoint on the selected line
      int line = script.getSelectedIndex();

      if ( breakpoint == line+1 )
        clearBreak(line);
      else
      {
        // clear current breakpoint
        if ( breakpoint != -1 )
          clearBreak(breakpoint-1);
        setBreak(line);
      }
    }
    else if ( x == save )
    {
      // save
      try
      {
        // Suggests a .txt name; a null file means the dialog was cancelled.
        saveDialog.setFile( "*.txt" );
        saveDialog.setVisible( true );
        file = saveDialog.getFile();
        if ( file != null )
        {
          // Saves the whole message area as the log.
          write(saveDialog.getDirectory() + file);
        }
      }
      catch(Exception e) { displayMsg( "Error obtaining savefile name" ); }
    }
  }

  public void write( String filename )
  {
    FileOutputStream fos=null; OutputStream os=null;
    DataOutputStream dos=null;
    try
    {
      fos = new FileOutputStream( filename );
      os = new BufferedOutputStream( fos );
      dos = new DataOutputStream( os );
    }
    catch( IOException e ) { displayMsg( "Error opening file " + filename ); return; }

    try
    {
      // writeBytes writes only the low byte of each character; flushing the data stream pushes the
      // buffer through before the file stream is closed.
      dos.writeBytes( message.getText() );
      dos.flush();
      fos.close();
    }
    catch( IOException e )
    {
      displayMsg( "Error in writing to file " + filename );
      try { fos.close(); } catch( IOException e2 ) {}
    }
  }

  public void setdefaults()
  {
    // For each defaulted letter, the value currently shown in its pvf row is sent, so edits in
    // that window win; with paramlist "ab" and defaultlist "b", row 1 is sent as 'b'.
    for(int i = 0; i < defaultlist.length(); i++)
    {
      char c = defaultlist.charAt(i);
      int n = paramlist.indexOf( c );

      if ( n != -1 )
        updateVar(c, pvf.getPValue( n ));
    }
  }

  public void disableButtons()
  {
    startstep.setEnabled (false);
    edit.setEnabled (false);
    run.setEnabled (false);
    stop.setEnabled (false);
  }

  /**
   * While a script runs the listing is disabled, so breakpoints cannot change mid-run; Edit is
   * only available when stopped.
   */
  public void setButtons (boolean started)
  {
    if (started)
    {
      // enable stop/step/start buttons
      startstep.setLabel (STEPBUT);
      edit.setEnabled (false);
      run.setEnabled (true);
      stop.setEnabled (true);
      script.setEnabled (false);
    }
    else
    {
      // re-enable Start (it could have been drag-dropped...)
      if ( !startstep.isEnabled() ) startstep.setEnabled(true);

      // re-enable saved state
      startstep.setLabel (STARTBUT);
      edit.setEnabled (true);
      run.setEnabled (false);
      stop.setEnabled (false);
      script.setEnabled (true);
    }
  }

  public void setBreak(int i)
  {
    breakpoint = i + 1;
    message.append("setting breakpoint at line " + breakpoint + "\r\n");
    // Marks the chosen item by prefixing BREAK to its text.
    String line = BREAK + script.getItem(i);
    script.replaceItem(line, i);
    script.select(i);
  }

  public void clearBreak(int i)
  {
    message.append("clearing breakpoint at line " + (i+1) + "\r\n");
    breakpoint = -1;
    // Strips exactly BREAK.length() characters, so it must only be called on the item setBreak
    // marked, index breakpoint-1.
    String line = (script.getItem(i)).substring(BREAK.length());
    script.replaceItem(line, i);
    script.select(i);
  }


  // listener for items
  public void itemStateChanged(ItemEvent evt)
  {
  }

  // **************** interface WindowListener ****************
  public void windowClosed(WindowEvent evt) {}
  public void windowDeiconified(WindowEvent evt) {}
  public void windowIconified(WindowEvent evt) {}
  public void windowActivated(WindowEvent evt) {}
  public void windowDeactivated(WindowEvent evt) {}
  public void windowOpened(WindowEvent evt) {}

  // **************** interface DropTargetListener ****************
  public void dragEnter(DropTargetDragEvent dtde) { dtde.acceptDrag( DnDConstants.ACTION_COPY_OR_MOVE ); }
  public void dragExit(DropTargetEvent dte) {}
  public void dragOver(DropTargetDragEvent dtde) { dtde.acceptDrag( DnDConstants.ACTION_COPY_OR_MOVE ); }

  public void drop(DropTargetDropEvent dtde) {
    try
    {
      dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
      Transferable tr = dtde.getTransferable();
      if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
      {
       // Only the first dropped file is used.
       java.util.List fileList = (java.util.List) tr.getTransferData(DataFlavor.javaFileListFlavor);
        File file = (File) fileList.get(0);
        if ( file.isDirectory() )
        {
          // A dropped folder only sets the directory and clears the script name, and nothing is
          // loaded.
          directory.setText(file.getPath() + File.separator);
          scriptfile.setText("");
        }
        else
        {
          String p = file.getParent() + File.separator;
          directory.setText(p);
          scriptfile.setText(file.getName());
          // A dropped file is loaded and the buttons are reset to the not-started state.
          loadFile(directory.getText() + scriptfile.getText());

          // start-stop / run button
          started = false;
          setButtons (started);
        }
      }
    }
    catch(Exception e)
    {
      message.append("drop error " + e + "\r\n");
    }
  }

  public void dropActionChanged(DropTargetDragEvent evt) { evt.acceptDrag ( DnDConstants.ACTION_COPY_OR_MOVE ); }

  //**************** interface UBUI ****************
  public Image getIcon()
  {
    return chdkicon;
  }

  /**
   * Appends the text as given; callers supply their own line ends.
   */
  public void displayMsg(String s) { message.append(s); }

  // select next statement to be executed
  public void aboutToExecute(int line)
  {
    // Engine line numbers are one-based, list indices zero-based.
    script.select(line - 1);
    threadwaiting = true;
  }

  // called when application need to modify onscreen parameter values
  public void setVar(char name, int v)
  {
    String p;

    // add new parameter
    int n = paramlist.indexOf(name);
    if ( n < 0 )
    {
      paramlist += name;
      pvf.addPV(name + " = " + v);
    }
    else
    {
      p = name + " = " + v;
      pvf.replacePV(p, n);
    }
  }

  public void scriptEnd()
  {
    started = false;

    setButtons (started);
    // The breakpoint marker is removed from the listing before the breakpoint is forgotten.
    if(breakpoint != -1)
      clearBreak(breakpoint-1);
    breakpoint = -1;
    message.append("Script has ended!\r\n");
  }

  public void windowClosing(WindowEvent evt)
  {
    String clist = "";

    // update properties and save
    putProperty(DIRECTORY, directory.getText());

    // Builds the list back to front by prepending, giving "A;B;", the format the constructor
    // parses.
    int n = camera.getItemCount();
    while ( n > 0 )
    {
      clist = camera.getItem(n-1) + CAMDELIM + clist;
      n--;
    }

    putProperty(CAMERA, clist);
    putProperty(SFILE, scriptfile.getText());
    // Properties are saved before the process exits.
    saveProperties(PROPS);

    System.exit(0);
  }

  public static void main(String [] args)
  {
    // The constructor builds and shows the frame; AWT keeps the program alive afterwards.
    new UBDebugUI();
  }
}
