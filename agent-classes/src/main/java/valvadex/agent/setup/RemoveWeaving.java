/*
 * Finds the agent jar it was loaded from, then prints help, lists the entries under weaving/, or
 * writes a copy of that jar into an out directory beside it with chosen weaving entries left out.
 * main reads the switches through RemoveWeavingArgs into static flags and fills the static path
 * fields through getJarFilePath. It then turns each remove argument into either an exact entry
 * name or a name prefix. process streams the source entries into the new jar and records each
 * dropped name in the shared removed set, which main prints in debug mode. getJarFilePath must run
 * before printWeavingList or process, since both read the path fields it sets.
 */
package valvadex.agent.setup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import valvadex.ASMVersion;
import valvadex.Version;
import valvadex.agent.asm.IASM;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.logo.Logo;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;
import valvadex.util.SystemUtil;

public class RemoveWeaving {
	public static boolean isDebugMode = false;                        // arg; -d  [-debug]
	public static boolean isErrorMode = false;                        // arg; -e  [-error]
	public static boolean cmdHelp = false;                            // arg; -h  [-help]
	public static boolean cmdList = false;                            // arg; -l  [-list]
	public static boolean cmdRemove = false;                           // arg; -r  [-remove]
	public static boolean show_dir = false;
	public static boolean show_file = false;
	/**
	 * Remove arguments in command-line order; main replaces it with the set from
	 * RemoveWeavingArgs, which is null when no -r switch was given.
	 */
	private static LinkedHashSet<String> removeShell = new LinkedHashSet<>();
	/**
	 * Filled by process with each entry name it left out of the new jar; as a set it holds a name
	 * once even when several prefixes match it.
	 */
	private static LinkedHashSet<String> removed = new LinkedHashSet<>();
	private static URL classUrlPath;
	/**
	 * Decoded path of the running agent jar, with backslashes turned into slashes; it stays null
	 * when getJarFilePath finds no '!' in the class URL.
	 */
	private static String jarFilePathFullName;
	/**
	 * jarFileName and jarFilePath are the parts after and before the last '/' of the decoded path,
	 * and stay null when it has no '/'.
	 */
	private static String jarFileName;
	private static String jarFilePath;
	
	public static void main(String[] args) {
		printLogo();
		
		RemoveWeavingArgs sh = new RemoveWeavingArgs(args);
		
		cmdHelp = sh.getHelp("help");
		cmdList = sh.getList("list");
		cmdRemove = sh.getRemove("remove");
		isDebugMode = sh.getDebug("debug");
		isErrorMode = sh.getError("error");
		
		removeShell = sh.getRemoveSet("remove");
		
		// print-help, print-list, remove(execute)
		boolean forceHelp = (!cmdHelp && !cmdList && !cmdRemove);
		if (forceHelp) {
			cmdHelp = true;
		}
		
		if (cmdHelp) {
			printHelp();
            // endProcess halts the JVM, so help never falls through to list or remove.
            endProcess(); 
		}
		
		// Must come before listing or removing, because both open the jar named by the static path
		// fields this fills.
		getJarFilePath();
		
		if (isDebugMode) {
			System.out.println("jar path full name: " + jarFilePathFullName);
			System.out.println("jar path: " + jarFilePath);
			System.out.println("jar filename: " + jarFileName);
			System.out.println();
		}
		
		if (cmdList) {
			printWeavingList();
			endProcess();
		}
		
		if (isDebugMode) {
			System.out.println();
			if (args == null) {
				System.out.println("Java args: " + args);
				System.out.println();
			} else {
                int s = args.length - 1;
                System.out.print("Java args: [");
                for (int i = 0; i < args.length; i++) {
                    System.out.print(args[i]);
                    if (i < s) {
                        System.out.print(",");
                    }
                }
                System.out.println("]");
                System.out.println("Remove set: " + removeShell);
				System.out.println();
            }
		}
		
		// removeShell is null only when -r never appeared, because RemoveWeavingArgs creates the set on
		// -r. A bare "-r" gives an empty set, which is reported below as "No remove set".
		if (removeShell == null) {
			System.out.println("Insert weaving jar filename");
			printOfferSwitchList();
			if (!isDebugMode) {
				printOfferSwitchDebug();
			}
			endProcess();
		}
		
		File fromFile = new File(jarFilePathFullName);
		// The copy goes into out beside the source and keeps its file name, e.g.
		// /opt/valvadex/valvadex.agent.jar is written to /opt/valvadex/out/valvadex.agent.jar.
		String newFileDirectory = jarFilePath + "/out";
		File toFile = new File(newFileDirectory);
		// mkdir returns false both when out already exists and when it can't be made, so the else
		// branch uses exists() to tell the two apart; an existing out is reused.
		boolean directoryCreated = toFile.mkdir();
		
		if (directoryCreated) {
			System.out.println();
			System.out.println("Successfully created directory: " + newFileDirectory);
            System.out.println();
		} else {
			if (toFile != null) {
				if (toFile.exists()) 
					System.out.println("Directory exists: " + newFileDirectory);
				else 
					System.out.println("Failed to created directory: " + newFileDirectory);
			}
			System.out.println();
		}
		
		String newJarFileFullPath = newFileDirectory + "/" + jarFileName;
		toFile = new File(newJarFileFullPath);
		// A result of the same name already in out stops the run before anything is written, so an
		// existing file is not overwritten.
		if (toFile.exists()) {
			System.out.println("Agent file " + toFile.getName() + " already exits in " + toFile.getPath());
			if (!isDebugMode) {
				printOfferSwitchDebug();
			}
			endProcess();
		}
		
		// The target name is the source jar's name, so this stops the run when the agent was not
		// loaded from a .jar file.
		if (!toFile.getName().endsWith(".jar")) {
			System.out.println("Failed to create file " + toFile.getName());
			if (!isDebugMode) {
				printOfferSwitchDebug();
			}
			endProcess();
		}
		
		HashSet<String> removeSet = new HashSet<>();
		HashSet<String> removeAst = new HashSet<>();
		Iterator<String> it = removeShell.iterator();
		for (int i = 0; i < removeShell.size(); i++) {
            String next = it.next();
            if (next != null) {
				// A trailing '*' makes a prefix: "spring-boot*" becomes "weaving/spring-boot" and
				// matches every entry starting with it, and a lone "*" matches all of weaving/.
				// Any other value names one entry, with ".jar" added when missing, so
				// "spring-boot-2.5" and "spring-boot-2.5.jar" both give
				// "weaving/spring-boot-2.5.jar".
				if (next.endsWith("*")) 
					removeAst.add("weaving/" + next.substring(0, next.length() - 1));
				else {
					if (!next.endsWith(".jar")) {
						next = next + ".jar";
					}
					removeSet.add("weaving/" + next);
				}
			}
        }
		
		// Reached when -r was given without values, since RemoveWeavingArgs then returns an empty
		// set rather than null.
		if (removeSet.size() == 0 && removeAst.size() == 0) {
			System.out.println();
			System.out.println("No remove set");
			System.out.println();
			if (!isDebugMode) {
				printOfferSwitchDebug();
			}
			endProcess();
		}
		
		if (isDebugMode) {
			LinkedList<String> list = new LinkedList<>();
			if (removeAst != null && removeAst.size() > 0) {
				Iterator<String> itr = removeAst.iterator();
	            while (itr.hasNext())    list.add(itr.next());
			}
			if (removeSet != null && removeSet.size() > 0) {
				Iterator<String> itr = removeSet.iterator();
	            while (itr.hasNext())    list.add(itr.next());
			}
			
			System.out.print("Remove set: ");
			int s = list.size();
			for (int i = 0; i < list.size(); i++) {
                System.out.print(list.get(i));
                if (i < s - 1) {
                    System.out.print(",");
                }
			}
			System.out.println();
			System.out.println();
		}

		process(fromFile, toFile, removeSet, removeAst);
		System.out.println("  Org Agent: " + fromFile.getName() + " "
                + FormatUtil.print(fromFile.length(), "#,##0") + " bytes");
		System.out.println("  New Agent: " + toFile.getName() + " "
                + FormatUtil.print(toFile.length(), "#,##0") + " bytes");
		System.out.println("             created successfully in " + newFileDirectory);
		if (isDebugMode) {
			System.out.println();
			System.out.println("Removed: " + removed);
		}
		try {Thread.sleep(100);} catch (InterruptedException e) {printError(e);}
		System.out.println();
		endProcess();
	}
	
	/**
	 * Prints only the exception message, then the -d and -e hints for modes that are off; the
	 * stack trace appears only with -e. It does not exit, so each caller decides whether to go on.
	 */
	private static void printError(Exception e) {
		System.out.println(e.getMessage());
		
		if (!isDebugMode) {
			printOfferSwitchDebug();
		}
		if (!isErrorMode) {
			printOfferSwitchError();
		}
		if (isErrorMode) 
			e.printStackTrace();
	}
	
	private static void printOfferSwitchError() {
		System.out.println("\nTo see full stack trace of the error, re-run with the -e or -error switch\n");
	}
	
	private static void printOfferSwitchDebug() {
		System.out.println("\nTo see debug logging, re-run with the -d or -debug switch\n");
	}
	
	private static void printOfferSwitchList() {
		System.out.println("\nTo see weaving list, re-run with the -l or -list switch\n");
	}
	
	private static void printHelp() {
        System.out.printf("%n");
        System.out.printf("%6s java -cp %s %s %s %s%n%n", "Usage:", "[valvadex java agent]", "valvadex.agent.setup.RemoveWeaving", "[arguments]", "[weaving jar filename]");
        System.out.printf("%6s java -cp %s %s %s %s%n%n", "", "valvadex.agent-2.2.37.jar", "valvadex.agent.setup.RemoveWeaving", "-remove", "spring-boot-2.5.jar spring-boot-2.7.jar");
        System.out.printf("%s%n", "Arguments:");
        System.out.printf("%-1s %-23s %7s%n", "", "-r  or  -remove", "Remove weaving jar file from java agent and create a new java agent");
        System.out.printf("%-1s %-23s %7s%n", "", "-l  or  -list", "Print list of weaving jar files");
        System.out.printf("%-1s %-23s %7s%n", "", "-d  or  -debug", "Enable debug logging");
        System.out.printf("%-1s %-23s %7s%n", "", "-e  or  -error", "Show full stack trace of the error");
        System.out.printf("%-1s %-23s %7s%n", "", "-h  or  -help", "Print Help (this message) and exit");
        System.out.printf("%n");
    }
	
	/**
	 * Halts the JVM with status 1; main uses it on every exit, the successful remove included.
	 */
	private static void endProcess() {
		System.exit(1);
	}
	
	/**
	 * Opens the jar at jarFilePathFullName, takes each entry under weaving/, cuts that folder from
	 * the name and prints the rest once each in sorted order, as the TreeSet gives. The method
	 * then exits the JVM itself, also after an IOException, which printError only reports.
	 */
	private static void printWeavingList() {
		try {
			JarFile jf = new JarFile(jarFilePathFullName);
            Enumeration<JarEntry> en = jf.entries();
            SortedSet<String> displayName = new TreeSet<String>();
            int cutIndex = "weaving/".length();
            while (en.hasMoreElements()) {
                JarEntry e = en.nextElement();
                String name = e.getName();
                if (name.startsWith("weaving/")) {
                	// customer-specific weavings are not listed
                	if (name.indexOf("ebs") > 0 || 
							name.indexOf("hana") > 0 || 
							name.indexOf("hmns") > 0 ||
							name.indexOf("kst") > 0 || 
							name.indexOf("lotte") > 0 || 
							name.indexOf("sk.dcb") > 0 ||
	                      	name.indexOf("uclik") > 0 ||
	                      	name.indexOf("uplus") > 0) {
						continue;
                	}
            		displayName.add(e.getName().substring(cutIndex));
                }
            }
            if (displayName.size() > 0) {
                String[] displayArr = displayName.toArray(new String[displayName.size()]);
                for (int i = 0; i < displayArr.length; i++) {
					System.out.println(displayArr[i]);
                }
            }
		} catch (IOException e) {printError(e);}
		System.out.println();
		System.exit(1);
	}
		
	/**
	 * The system property valvadex.logo can override the logo resource name. If that resource is
	 * missing, nothing is printed, not even the version lines. The escape codes set the colours:
	 * 33 is yellow, 32 is green and 0 resets.
	 */
	private static void printLogo() {
		InputStream in = null;
		try {
			// Without the system property the resource name defaults to valvadex.logo, looked up
			// relative to the Logo class's package.
			String valvadex_logo = System.getProperty("valvadex.logo", "valvadex.logo");
			in = Logo.class.getResourceAsStream(valvadex_logo);
			if (in == null)
				return;
			
			System.out.print("\33[33m");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				System.out.println(line);
			}
			System.out.print("\33[0m");
			
			System.out.print("\33[32m");
			System.out.println("ValvaDex v" + Version.getFullVersion());
			System.out.println("Java " + SystemUtil.JAVA_VERSION + " asmlib" + ASMVersion.version + " " + IASM.getAsm());
			
			System.out.print("\33[0m");
			System.out.println(JarUtil.getJarFileName(AgentBoot.class));
			
		} catch (Exception e) {
			printError(e);
		} finally {
			FileUtil.close(in);
		}
		System.out.println();
	}
	
	/**
	 * For example, the URL
	 * "jar:file:/opt/valvadex/valvadex.agent.jar!/valvadex/agent/setup/RemoveWeaving.class" gives
	 * jarFilePath "/opt/valvadex" and jarFileName "valvadex.agent.jar".
	 */
	private static void getJarFilePath() {
		// Asks for this class's own .class resource, so the URL points into whichever jar loaded
		// it.
		final URL url = getURL(RemoveWeaving.class.getName(), "valvadex/agent/setup/RemoveWeaving.class");
		String jarFilePathFullNameTmp = RemoveWeaving.getFilePathFromURL(url);
		
		if (jarFilePathFullNameTmp == null)	return;
		
		// strip the in-jar part after '!'
		int sub = jarFilePathFullNameTmp.indexOf("!");
		// A class run from a plain directory has no '!' in its path, and the path fields then stay
		// null.
		if (sub < 0)	return;
		jarFilePathFullNameTmp = jarFilePathFullNameTmp.substring(0, sub);
		
		try {
			jarFilePathFullNameTmp = URLDecoder.decode(jarFilePathFullNameTmp, "UTF-8"); // decode escaped characters such as %20
		} catch (UnsupportedEncodingException e) {printError(e);}
		jarFilePathFullName = jarFilePathFullNameTmp.replace('\\', '/');
		int cut = jarFilePathFullNameTmp.lastIndexOf("/");
		if (cut < 0)	return;
		jarFileName = jarFilePathFullNameTmp.substring(cut + 1);
		jarFilePath = jarFilePathFullNameTmp.substring(0, cut);
	}
	
	/**
	 * Strips the URI scheme: "jar:file:/a/b.jar!/x" becomes "/a/b.jar!/x", "file:/a/x" becomes
	 * "/a/x", and any other URI is returned whole. The result keeps URI escapes such as %20, which
	 * getJarFilePath decodes.
	 */
	private static String getFilePathFromURL(URL url) {
		String uriStr = null;
		try {
			uriStr = url.toURI().toString();
		} catch (URISyntaxException e) {printError(e);}
		assert (uriStr != null);
		
		String result = null;
		if (uriStr.startsWith("jar:"))
			result = uriStr.substring("jar:file:".length());
		else if (uriStr.startsWith("file:")) 
			result = uriStr.substring("file:".length());
		else 
			result = uriStr;
		return result;
	}
	
	/**
	 * Loads className, asks its class loader for fileName, and keeps the URL in the static
	 * classUrlPath as well as returning it; the debug lines show both.
	 */
	private static URL getURL(String className, String fileName) {
		try {
			Class<?> clazz = Class.forName(className);
			ClassLoader classLoader = clazz.getClassLoader();
			classUrlPath = classLoader.getResource(fileName);
		} catch (ClassNotFoundException e) {printError(e);}
		if (isDebugMode) {
			System.out.println("class name: " + className);
			System.out.println("class url: " + classUrlPath);
			System.out.println();
		}
		assert (classUrlPath != null);
		return classUrlPath;
	}
	
	/**
	 * Streams every entry of fromFile into a new jar at toFile, leaving out entries whose name
	 * starts with a removeAst prefix or equals a removeSet name, and adds each left-out name to
	 * removed. The manifest is copied like any other entry.
	 */
	private static void process(File fromFile, File toFile, HashSet<String> removeSet, HashSet<String> removeAst) {
		try {
			JarFile jf = new JarFile(fromFile);
			JarOutputStream os = new JarOutputStream(new FileOutputStream(toFile));
			Enumeration<JarEntry> en = jf.entries();
			
			boolean hasAst = false;
			if (removeAst != null && removeAst.size() > 0)
				hasAst = true;
			while (en.hasMoreElements()) {
				JarEntry e = en.nextElement();
				boolean skip = false;
				
				if (hasAst) {
					Iterator<String> removeStart = removeAst.iterator();
					while (removeStart.hasNext()) {
						String astarisk = removeStart.next();
						if (e.getName().startsWith(astarisk)) {
							skip = true;
							removed.add(e.getName());
						}
					}
					if (skip)	continue;
				}
				
				if (removeSet.contains(e.getName())) {
					removed.add(e.getName());
					continue;
				}
				
				// Keeping the source's compressed size would make closeEntry throw a ZipException
				// whenever the writer's deflate output differs in size; -1 lets the stream compute
				// it.
				e.setCompressedSize(-1);
				os.putNextEntry(e);
				InputStream is = jf.getInputStream(e);
				byte[] b = FileUtil.readAll(is);
				os.write(b);
				is.close();
				os.closeEntry();
			}
			os.close();
		} catch (IOException e) {printError(e); endProcess();}
	}
}
