import java.awt.Image;

/** User interface implemented by MicroBasic Debugger */
public interface UBUI {
    
    /* callback methods */
    void displayMsg(String msg);
    void aboutToExecute(int line);
    /**
     * vname is a letter of UBEngine.plist, whose index is the engine's variable number.
     */
    void setVar(char vname,int vval);
    void setScript(String nscript);
    void scriptEnd();
    int returnValue(String fname,int def);
    void updateVar(char vname,int vval);
    
    void setPropVal(int prop,int val);
    int getPropVal(int prop,int def);
    
    /** get application icon image */
    Image getIcon();
    
}
