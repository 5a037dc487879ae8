/*
 * Prints a text banner read from a classpath resource, either to the console or to a PrintWriter.
 * Each method opens the resource relative to the Logo class, returns quietly if it is absent,
 * copies it line by line and closes the stream in finally. The console variants wrap their output
 * in ANSI colour escapes. print() adds the version, the pcode or workspace, the Java and ASM
 * lines, and the jar and property file paths; the other two fill the full version into each banner
 * line through ParamText.
 */
package valvadex.agent.logo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import valvadex.ASMVersion;
import valvadex.Version;
import valvadex.agent.Configure;
import valvadex.agent.asm.IASM;
import valvadex.agent.boot.AgentBoot;
import valvadex.lang.WsKey;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ParamText;
import valvadex.util.SystemUtil;

public class Logo {

    public static void print() {
        
        InputStream in = null;
        // Any Throwable raised inside this block is swallowed, so a failure just stops printing
        // partway. The stream is still closed in finally.
        try {
            // The resource name can be overridden with the valvadex.logo system property. Without
            // that resource nothing is printed, not even the version lines.
            String valvadex_logo = System.getProperty("valvadex.logo", "valvadex.logo");
            in = Logo.class.getResourceAsStream(valvadex_logo);
            if (in == null)
                return;

            	// The banner is printed in ANSI yellow and then reset; the version lines below are
            	// printed in green.
            	System.out.print("\u001B[33m");
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    System.out.println(line);
                }
               
            	System.out.print("\u001B[0m");
            	
            	
            	System.out.print("\u001B[32m");
            	
            	// A workspace pcode is shown as its WsKey description rather than as the raw
            	// value.
            	if(WsKey.isWorkspace(Configure.PCODE)){
            		System.out.println("ValvaDex v" + Version.getFullVersion() + " WORKSPACE(" + WsKey.createFromPcode(Configure.PCODE).desc() +")");
            	}else{
            		System.out.println("ValvaDex v" + Version.getFullVersion() + " PCODE(" + Configure.PCODE + ")");
            	}
            	
            	System.out.println("Java " + SystemUtil.JAVA_VERSION + ' ' + "asmlib" + ASMVersion.version+ " " + IASM.getAsm());
                System.out.print("\u001B[0m");

            
            System.out.println(JarUtil.getJarFileName(AgentBoot.class));
            System.out.println(Configure.getInstance().getPropertyFile());
            System.out.println();
        } catch (Throwable e) {
        } finally {
            FileUtil.close(in);
        }
    }

    public static void printForUtil() {
        InputStream in = null;
        try {
            String valvadex_logo = System.getProperty("valvadex.logo", "valvadex.logo");
            in = Logo.class.getResourceAsStream(valvadex_logo);
            if (in == null)
                return;

            // println is used rather than print, so each colour code sits on a line of its own,
            // which adds a blank line before and after the banner.
            System.out.println("\u001B[32m");

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Each line goes through ParamText with the full version as its argument, so
                // placeholders in the resource text are filled in. print() above prints lines
                // unchanged.
                line = new ParamText(line).getText(Version.getFullVersion());
                System.out.println(line);
            }
            
            System.out.println("\u001B[0m");

        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.close(in);
        }
    }

    public static void print(PrintWriter w) {

    	InputStream in = null;
        try {
            String valvadex_logo = System.getProperty("valvadex.logo", "valvadex.logo");
            in = Logo.class.getResourceAsStream(valvadex_logo);
            if (in == null)
                return;

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                w.println(new ParamText(line).getText(Version.getFullVersion()));
            }
            // Unlike print(), no colours or runtime lines are written, only the banner and the
            // property file path. The flush makes them appear even when the writer buffers.
            w.println(Configure.getInstance().getPropertyFile());
            w.flush();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
        	FileUtil.close(in);
        }
    }
}
