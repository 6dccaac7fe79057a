/*
 * Holds a script in an editable text area and, from its buttons, passes the text to the debugger,
 * saves it to a chosen file, or drops it. A caller builds the dialog once, then calls edit() to
 * load and show a script. actionPerformed routes each button press: Update hands the text to
 * ubui.setScript and disposes, Cancel only disposes, and Save As asks a FileDialog for a path and
 * calls write(). ubui is static, so every editor instance reports to the owner given to the most
 * recent constructor.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Microbasic script editor with update and save buttons */
public class UBScriptEditor extends Dialog implements ActionListener{
    static final String UPDATE="Update Debugger";
    static final String CANCEL="Cancel";
    static final String SAVE="Save As";
    Button update,cancel,save;
    private TextArea t;
    FileDialog saveDialog;
    boolean changed=false;
    
    /**
     * Static and shared: constructing another editor redirects Update and error messages from all
     * existing editors to the new owner.
     */
    static UBDebugUI ubui;
    
    public UBScriptEditor(UBDebugUI w,boolean modal) {
        super(w,modal);
        ubui = w;
        Font appfont = new Font("TimesRoman",Font.PLAIN,12);
        setFont(appfont);
        setBackground(Color.white);
        
        // Built once and reused for every save, so the dialog reopens in the last directory the
        // platform remembered.
        saveDialog = new FileDialog(ubui,"Save File...",FileDialog.SAVE);
              
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1,2,1,2);
        c.fill = GridBagConstraints.BOTH;       
        c.gridwidth = 6;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        
        // create and add the script text area
        t = new TextArea("",12,80);
        t.setEditable(true);
        // NONE replaces the BOTH set above, and both weights are 0, so the text area keeps its 12
        // x 80 size when the dialog is resized.
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 0;
        gridbag.setConstraints(t,c);
        add(t);
        
        // Each button spans one column in row 1; Update sits at column 1 and Save As and Cancel at
        // columns 4 and 5.
        c.gridwidth = 1;
        update = new Button(UPDATE);
        cancel = new Button(CANCEL);
        save = new Button(SAVE);
        
        // update the debugger script, close this dialog
        c.gridx = 1;
        c.gridy = 1;
        gridbag.setConstraints(update,c);
        add(update);
        
        // save the script to the file selected on the filedialog
        c.gridx = 4;
        c.gridy = 1;
        gridbag.setConstraints(save,c);
        add(save);
        
        // Cancel update - close this dialog without updating the debugger
        c.gridx = 5;
        c.gridy = 1;
        gridbag.setConstraints(cancel,c);
        add(cancel);
        
        update.addActionListener(this);
        save.addActionListener(this);
        cancel.addActionListener(this);
       
        pack();
    }   
    
    public void edit(String title, String script) {
        // A null title throws NullPointerException here; an empty one shows "Untitled Script".
        if(title.length()==0) setTitle("Untitled Script");
        else setTitle(title);
        t.setText(script);
        // With modal true this call blocks until a button disposes the dialog.
        setVisible(true);
    }
     
    public void actionPerformed (ActionEvent e) {
        Object target = e.getSource();
        if (target == update) {
            ubui.setScript(t.getText());
            dispose();
        } else if (target == cancel) {
            dispose();
        } else if (target == save) {
            try {
                // getFile returns null if the user cancels, and then nothing is written.
                saveDialog.setFile("*.bas");
                saveDialog.setVisible(true);
                String fname = saveDialog.getFile();
                if(fname!=null) write(saveDialog.getDirectory() + fname);
            } catch (Exception ec) {ubui.displayMsg("Error obtaining savefile name");}
        }
    }
    
     /** write the edited script to the nominated file */
    public void write(String name) {
        // Only fo is closed, in both the success and error paths; the flush before it pushes the
        // buffered bytes down to the file.
        FileOutputStream fo=null; BufferedOutputStream bo=null; DataOutputStream outp=null;
        try { 
            fo = new FileOutputStream(name);
            bo = new BufferedOutputStream(fo);
            outp = new DataOutputStream(bo);
        }
        catch (IOException e) {ubui.displayMsg("Error opening file "+name); return;}
        try {
            // writeBytes keeps only the low 8 bits of each char, so U+00E9 is written as one byte
            // but characters above U+00FF lose their high byte.
            outp.writeBytes(t.getText());
            outp.flush();
            fo.close();
        } catch (IOException e2) {ubui.displayMsg("Error in writing to file "+name);
            try {fo.close();} catch (IOException e3) {}}
    }
    
}
