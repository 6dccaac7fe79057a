import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** MicroBasic Parameters, Variables, Functions and Properties (PVFP)  viewing and maintenance window.
 *
 */
public class UBPVFUI extends Frame implements ActionListener {
    static final String TITLE = "UBasic Parameters, Variables, Functions and Properties";
    static final char ATSIGN = '@';
    static final String ATTITLE = "@TITLE ";
    static final String ATPARAM = "@PARAM ";
    static final String ATDEFAULT = "@DEFAULT ";
    static final String SETBUT = "Set";
    static final String PARAMLBL = "Parameters and Variables ";
    static final String PARAMSETLBL = "  Set value for ";
    static final String FUNLBL = "CHDK Functions ";
    static final String PROPLBL = "Properties - set value for property ";
    static final String PROPVLBL = " to ";
    
    static final int MAXPROPS=30;
    
    UBUI ubui;
    Label pplabel,pnlabel,pflabel,fnlabel;
    TextField pvalue,fvalue,pnvalue,pvvalue; // name and value fields (FP are functions) NV are properties
    List params,functions,props;
    Button setp,setf,setprop;
    /**
     * Slot j holds the property number shown in row j of props, so both must be appended together;
     * -1 marks a free slot.
     */
    int propnums[] = new int[MAXPROPS]; // property numbers
 
    public UBPVFUI(UBUI w) {
        super();
        ubui = w;
        setIconImage(ubui.getIcon());
        // Slots are only filled from the front and never cleared, so the first -1 ends every
        // search.
        for(int j=0;j<MAXPROPS;j++) propnums[j]=-1;
        Font appfont = new Font("TimesRoman",Font.PLAIN,12);
        Font listfont = new Font("Courier",Font.PLAIN,12);
        setFont(appfont);
        setBackground(Color.lightGray);

        // Rows: 1 is the parameter entry line, 2 the parameter list, 5 the function entry line, 6
        // the function list, 7 the property entry line and 8 the property list.
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1,2,1,2);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        
        // Parameters and variables label row
        c.gridwidth = 2;
        Label plabel = new Label(PARAMLBL);
        c.gridx = 0;
        c.gridy = 1;
        gridbag.setConstraints(plabel,c);
        add(plabel);
        
        // set parameter entry fields
        c.gridwidth = 1;
        pplabel = new Label(PARAMSETLBL);
        c.gridx = 2;
        c.gridy = 1;
        gridbag.setConstraints(pplabel,c);
        add(pplabel);
        
        c.gridwidth = 1;
        pnlabel = new Label("   ");
        c.gridx = 3;
        c.gridy = 1;
        gridbag.setConstraints(pnlabel,c);
        add(pnlabel);
        
        c.gridwidth = 1;
        pvalue = new TextField("  ");
        pvalue.setBackground(Color.cyan);
        pvalue.setForeground(Color.black);
        c.gridx = 4;
        c.gridy = 1;
        gridbag.setConstraints(pvalue,c);
        add(pvalue);
        
        setp = new Button(SETBUT);
        setp.addActionListener(this);
        c.gridx = 5;
        c.gridy = 1;
        gridbag.setConstraints(setp,c);
        add(setp);
        
        // parameter list
        params = new List(4);
        c.gridwidth = 6;
        c.fill = GridBagConstraints.BOTH;
        // Lists get weighty 10 against 1 for the entry rows, so they take most of any added
        // height.
        c.weighty = 10.0;
        params.setFont(listfont);
        c.gridx = 0;
        c.gridy = 2;
        gridbag.setConstraints(params,c);
        add(params);
        params.addActionListener(this);
        
        // Functions value row
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        Label flabel = new Label(FUNLBL);
        c.gridx = 0;
        c.gridy = 5;
        gridbag.setConstraints(flabel,c);
        add(flabel);
        
        // Set function entry fields
        c.gridwidth = 1;
        pflabel = new Label(PARAMSETLBL);
        c.gridx = 1;
        c.gridy = 5;
        gridbag.setConstraints(pflabel,c);
        add(pflabel);
        
        
        c.gridwidth = 1;
        fnlabel = new Label("                 ");
        c.gridx = 2;
        c.gridy = 5;
        gridbag.setConstraints(fnlabel,c);
        add(fnlabel);
        
        c.gridwidth = 1;
        fvalue = new TextField("   ");
        fvalue.setBackground(Color.cyan);
        fvalue.setForeground(Color.black);
        c.gridx = 3;
        c.gridy = 5;
        gridbag.setConstraints(fvalue,c);
        add(fvalue);
        
        setf = new Button(SETBUT);
        setf.addActionListener(this);
        c.gridx = 4;
        c.gridy = 5;
        gridbag.setConstraints(setf,c);
        add(setf);
        
        // Function list
        functions = new List(4);
        c.gridwidth = 6;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 10.0;
        functions.setFont(listfont);
        c.gridx = 0;
        c.gridy = 6;
        gridbag.setConstraints(functions,c);
        add(functions);
        functions.addActionListener(this);
        
        // property set value fields
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 2;
        Label proplabel = new Label(PROPLBL);
        c.gridx = 0;
        c.gridy = 7;
        gridbag.setConstraints(proplabel,c);
        add(proplabel);
        
        c.gridwidth = 1;
        pnvalue = new TextField("   ");
        pnvalue.setBackground(Color.cyan);
        pnvalue.setForeground(Color.black);
        c.gridx = 2;
        c.gridy = 7;
        gridbag.setConstraints(pnvalue,c);
        add(pnvalue);
        
        c.gridwidth = 1;
        Label tolabel = new Label(PROPVLBL);
        c.gridx = 3;
        c.gridy = 7;
        gridbag.setConstraints(tolabel,c);
        add(tolabel);
        
        c.gridwidth = 1;
        pvvalue = new TextField("   ");
        c.gridx = 4;
        c.gridy = 7;
        gridbag.setConstraints(pvvalue,c);
        add(pvvalue);
        pvvalue.setBackground(Color.cyan);
        pvvalue.setForeground(Color.black);
        
        setprop = new Button(SETBUT);
        setprop.addActionListener(this);
        c.gridx = 5;
        c.gridy = 7;
        gridbag.setConstraints(setprop,c);
        add(setprop);
        
        // properties list (max MAXPROPS properties)
        props = new List(4);
        c.gridwidth = 6;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 10.0;
        props.setFont(listfont);
        c.gridx = 0;
        c.gridy = 8;
        gridbag.setConstraints(props,c);
        add(props);
        props.addActionListener(this);
      
        setTitle(TITLE);
    }
    
    public void display() {
        setVisible(true);
        // Packing while the entry fields are still visible sizes the window to hold them; they are
        // then hidden until a list row is picked.
        pack();
        setPVisible(false);
        setFVisible(false);
    }
    
    /** display/hide parameter entry fields, make self visible if value = true*/
    public void setPVisible(boolean value) {
        pplabel.setVisible(value); pnlabel.setVisible(value);
        pvalue.setVisible(value); setp.setVisible(value);
        if(value) setVisible(true);
    }
    
    /** display/hide function entry fields, make self visible if value = true*/
    public void setFVisible(boolean value) {
        pflabel.setVisible(value); fnlabel.setVisible(value);
        fvalue.setVisible(value); setf.setVisible(value);
        if(value) setVisible(true);
    }
    
    /** clear the parameters list */
    public void clearParams() {params.removeAll();}
    
    /** add an entry to the parameters display */
    public void addPV(String item) { params.add(item); }
    
    /** replace an entry to the parameters display */
    public void replacePV(String item,int row) { params.replaceItem(item,row); }
    
    /** append this string to the end of the row'th item */
    public void appendPV(String value, int row) {
        // row must be a valid row, e.g. row "a" with value "5" becomes "a = 5".
        String item = params.getItem(row)+" = "+value;
        params.replaceItem(item,row);
    }
    
    /** get parameter value from position row */
    public int getPValue(int row) {
        String item = params.getItem(row);
        int last = item.lastIndexOf("=");
        // Text after the last '=' must be an integer, or NumberFormatException is thrown.
        if(last != -1) return Integer.parseInt(item.substring(last+1).trim());
        return 0;
    }
    
    /** add property number to property index table; false when there is no free slot */
    public boolean addPropIndex(int prop) {
        int j;
        // Finds the first free slot; when all MAXPROPS slots are used, only a message is shown.
        for(j=0;j<MAXPROPS && propnums[j]!=-1;) j++;
        if(j<MAXPROPS && propnums[j]==-1) {propnums[j]=prop; return true;}
        else ubui.displayMsg("Maximum number of properties exceeded");
        return false;
    }
   
    /** get property list index for this property prop, return -1 if no ndx */
    public int getPropIndex(int prop) {
        int j;
        for(j=0;j<MAXPROPS && propnums[j]!=-1;j++) {
            if(propnums[j]==prop) return j;
        }
        return -1;
    }
   
    /** set property value - if property is not in list, add it */
    public void setPropValue(int prop, int val) {
        // Rows read "prop=val", e.g. property 12 with value 3 gives "12=3", and are parsed by
        // splitting at the last '='.
        String pstr = "" + prop + "=" + val;
        int ndx = getPropIndex(prop);
        if(ndx!=-1) props.replaceItem(pstr,ndx);
        else if(addPropIndex(prop)) props.add(pstr);
    }
    
    /** get property value for this property */
    public int getPropValue(int prop, int def) {
        int ndx = getPropIndex(prop);
        if(ndx!=-1) {
            String item = props.getItem(ndx);
            int last = item.lastIndexOf("=");
            if(last != -1) return Integer.parseInt(item.substring(last+1).trim());
        }
        // An unknown property is added with its default value, so later lookups find it in the
        // list; once all MAXPROPS slots are used, no row is added.
        String pstr = "" + prop + "=" + def;
        if(addPropIndex(prop)) props.add(pstr);
        return def;
    }
    
    public void clearFunctions() {functions.removeAll();}
    
    public void addFV(String item) { functions.add(item); }
    
    public int getFunctionValue(int row, int def) {
        String item = functions.getItem(row);
        int last = item.lastIndexOf("=");
        // row must be a valid row; a row without '=' returns def.
        if(last!=-1) return Integer.parseInt(item.substring(last+1).trim());
        return def;
    }
    
    /** handle list selections and the 'Set' buttons */
    public void actionPerformed(ActionEvent e) {
        Object target = e.getSource();
        if(target==params) { // display entry fields for changing the value of the affected parameter
            String item = params.getSelectedItem();
            int last = item.lastIndexOf("=");
            if(last!=-1) {
                pvalue.setText(item.substring(last+1));
                // A parameter name is the row's first character only, matching the single-letter
                // variables of UBUI.updateVar; a row without '=' is shown whole.
                item = item.substring(0,1);
            }
            setPVisible(true);
            pnlabel.setText(item);
        } else if (target==setp){
            int row = params.getSelectedIndex();
            if(row!=-1) {
                String item = pnlabel.getText()+"="+pvalue.getText();
                // The value is parsed before the row is replaced, so a non-integer value throws
                // NumberFormatException and leaves both the row and ubui unchanged.
                ubui.updateVar(pnlabel.getText().charAt(0),Integer.parseInt(pvalue.getText().trim()));
                params.replaceItem(item,row);
                setPVisible(false);
            }
        } else if (target==functions){
             // display entry fields for changing the value of the affected function
            String item = functions.getSelectedItem();
            int last = item.lastIndexOf("=");
            if(last!=-1) {
                fvalue.setText(item.substring(last+1));
                // A function name keeps everything before the last '=', unlike a parameter name.
                item = item.substring(0,last);
            } 
            setFVisible(true); fnlabel.setText(item);
        } else if (target==setf){
            int row = functions.getSelectedIndex();
            if(row!=-1) {
                // A non-integer value throws NumberFormatException here and leaves the row
                // unchanged.
                Integer.parseInt(fvalue.getText().trim());
                String item = fnlabel.getText()+"="+fvalue.getText();
                // The new value is only stored in this row; getFunctionValue reads it from there.
                functions.replaceItem(item,row);
                setFVisible(false);
            }
        } else if (target==props){
             // display property number and value for this property
            String item = props.getSelectedItem();
            int last = item.lastIndexOf("=");
            if(last!=-1) {
                pnvalue.setText(item.substring(0,last));
                pvvalue.setText(item.substring(last+1));
            } 
        } else if (target==setprop){
            // Both fields must hold integers, or NumberFormatException is thrown and the list is
            // unchanged.
            int nprop = Integer.parseInt(pnvalue.getText().trim());
            int nval = Integer.parseInt(pvvalue.getText().trim());
            int ndx = getPropIndex(nprop);
            String item = ""+nprop + "=" + nval;
            // A new property adds its slot and its row together so that row and slot indexes stay
            // aligned.
            if(ndx==-1) {if(addPropIndex(nprop)) props.add(item);}
            else {props.replaceItem(item,ndx); }
        }
    }
    
}
