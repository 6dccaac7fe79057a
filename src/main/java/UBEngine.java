import java.awt.Toolkit;
import java.util.Date;

/** Interface to native engine functions - the class is created to be instantiated once only */
public class UBEngine implements Runnable {
    // name of the native engine library
    private static final String UBDLL = "UBDB";
    private static boolean loaded=false;
    private static Thread running=null;
    
    private static boolean threadsuspended=false;
    private static boolean done=false;
    private static UBEngine engine=null;
    
    // static'ish link variables
    static UBUI ubui = null;
    /**
     * A variable's number in the native engine is its index in plist, e.g. 'a' is 0, 'z' is 25 and
     * 'A' is 26, so the order of these 52 letters must not change.
     */
    static String plist="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static int breakpoint=-1;
    private static boolean stepping=true;
    private static long millistart=0;
    private static boolean insleep=false;
    
    static {
    try {
        String path = System.getProperty("user.dir");
        // The library is loaded from UBDB.so in the working directory.
        System.load(path + "/" + UBDLL + ".so");
       
        // When loading fails, loaded stays false and isLoaded() reports it; a native call would
        // then throw UnsatisfiedLinkError.
        loaded=true;
    } catch (UnsatisfiedLinkError e) {
        System.out.println("Error loading "+UBDLL+" library - "+e);
    }
    }
    
    native int Ninit();
    native int NsetScript(String p);
    native int NstartScript();
    native int NstopScript();

    native int NupdateVar(int vp,int vv);
    
    public UBEngine(UBUI vui) {
        engine = this;
        ubui = vui;
    }
   
    public int init() {
        int ret = Ninit();
        if(ret!=0) ubui.displayMsg("Ninit called - returned "+ret);
        millistart = (new Date()).getTime();
        return ret;
   }
   
    public void setScript(String script) {
        NsetScript(script);
    }
    
    public void startScript() {
        stepping=true;
        running = new Thread(this);
        running.start();
        done=false;
    }
    
    public void stopScript() {
        stepping=false;
        // Interrupting a thread in doSleep ends its sleep; NstopScript is called either way, in
        // case the sleep has just ended.
        if(insleep) {
            running.interrupt();
        }
        NstopScript();
        done=true;
        // Releases a thread held in waitThread so that it can return to the engine.
        resumeThread();
    }
    
    public void runScript() {
        stepping=false;
        resumeThread();
    }
    
    public void stepScript() {
        stepping=true;
        resumeThread();
    }
    
    public void setBreak(int line) {
        breakpoint=line;
    }
    
    public void updateVar(char v,int value) {
        // A character not in plist gives index -1, which is passed on unchanged.
        NupdateVar(plist.indexOf(v),value);
    }
    
    public void setPropVal(int prop,int value) {
        ubui.setPropVal(prop, value);
    }
    public int getPropVal(int prop, int dfval) {
        return ubui.getPropVal(prop, dfval);
    }
    
    public int getFunVal(String s, int dfval) {
        return ubui.returnValue(s, dfval);
    }
    
    public void displayMsg(String s) {
        ubui.displayMsg(s); 
    }
    
    /**
     * Blocks the calling thread while stepping, or when line equals the breakpoint, until
     * runScript, stepScript or stopScript resumes it.
     */
    public void executeLine(int line) {
        // Set before the line is shown, so that a resume pressed as soon as it shows is kept.
        threadsuspended = true;
        ubui.aboutToExecute(line);
        if(stepping || line==breakpoint) {
            waitThread();
        }
    }
     
    /**
     * ndx must be 0 to 51; otherwise charAt throws StringIndexOutOfBoundsException.
     */
    public void setVar(int ndx, int val) {
        char nvar = plist.charAt(ndx);
        ubui.setVar(nvar,val);
    }
    
    public void scriptEnded() {
        ubui.scriptEnd();
        done=true;
    }
    
    public void doSleep(int milli) {
        try { // wait for milli sleep milliseconds 
            insleep=true;
            Thread.sleep(milli);
        } catch (Exception e) {ubui.displayMsg("... sleep interrupted ...");
            done=true; NstopScript();
        }
        insleep=false;
    }
    
    /**
     * Seconds since local midnight, e.g. 13:05:20 gives 13*3600+5*60+20 = 47120.
     */
    public int getDaySeconds() {
        Date rightnow = new Date();
        return rightnow.getHours()*3600 + rightnow.getMinutes()*60 + rightnow.getSeconds();
    }
    
    public int getTime(int unit) {
        int result=-1;
        Date rightnow = new Date();
       
        // Unit 3 is the day of the month, 4 the month from 1 to 12, -1 is milliseconds since
        // init(), and -2 beeps; -2 and any unknown code return -1.
        if(unit==0) result = rightnow.getSeconds();
        else if(unit==1) result = rightnow.getMinutes();
        else if(unit==2) result = rightnow.getHours();
        else if(unit==3) result = rightnow.getDate();
        else if(unit==4) result = rightnow.getMonth()+1;
        else if(unit==5) result = rightnow.getYear()+1900;
        else if(unit==-1) result = (int)(rightnow.getTime() - millistart);
        else if(unit==-2) Toolkit.getDefaultToolkit().beep();
       
        return result;
    }
    
    public void run() {
        NstartScript();
    }
    
    /**
     * Synchronized because notify() needs this object's monitor.
     */
    public synchronized void resumeThread() {
        threadsuspended=false;
        notify();
    }
    
    public void waitThread() {
        try {
            Thread.sleep(10);
            // executeLine sets the flag before waiting and it is rechecked in a loop, so a resume
            // arriving before wait() keeps the thread from blocking, and a spurious wakeup does
            // not release it.
            synchronized(this) { while(threadsuspended) wait(); }
        } catch (InterruptedException e) {System.out.println("Error "+e+" in waitThread");}
    }
      
    public boolean isLoaded() {return loaded;}
       
}
