/*
 * Loads one weaving plug-in jar, from a file or from bytes, reading its manifest settings and
 * keeping each non-empty .class entry as raw bytes. parseBytes then turns each raw class into a
 * ClassNodeX and sorts it by its match value into classes to add as they are and classes to weave.
 * It returns false as soon as a class targets a newer JVM. regist must run after parseBytes,
 * because it hands the weaving classes to class, super and interface tables owned by the caller.
 */
package valvadex.agent.asm.weaving;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.BitUtil;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class WeavePackage {
	public final String name;
	/**
	 * Raw class bytes by jar entry name, filled by the two loaders; empty entries are not stored.
	 */
	public StringKeyLinkedMap<byte[]> rawEntry = new StringKeyLinkedMap<byte[]>();
	/**
	 * Classes whose match is neither null nor ignore, keyed by realClassName; filled by parseBytes
	 * and read by regist.
	 */
	public StringKeyLinkedMap<ClassNodeX> weavingEntry = new StringKeyLinkedMap<ClassNodeX>();
	/**
	 * Classes with no match value, kept as their original bytes under realClassName.
	 */
	public Map<String, byte[]> addClassEntry = new HashMap<String, byte[]>();

	public String PlugIn;
	public int Build;
	/**
	 * Stays $$ when the jar has no manifest, because the blank check below then sees a non-empty
	 * value.
	 */
	public String MethodPrefix = "$$";

	public WeavePackage(String name) {
		this.name = name;
	}

	public static WeavePackage load(File jar) {
		WeavePackage wb = new WeavePackage(jar.getName());
		wb.loadJarFile(jar);
		return wb;
	}

	public static WeavePackage load(String name, byte[] b) {
		WeavePackage wb = new WeavePackage(name);
		wb.loadBytes(b);
		return wb;
	}
	/**
	 * Shared by every package in the JVM so numbered prefixes differ: the first package needing
	 * one gets $$1, the next $$2.
	 */
	private static AtomicInteger idx = new AtomicInteger(1);
	private void loadJarFile(File jar) {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			Manifest mf = jarFile.getManifest();
			if (mf != null) {
				Attributes attr = mf.getMainAttributes();
				PlugIn = StringUtil.trimEmpty(attr.getValue("PlugIn"));
				Build = CastUtil.cint(attr.getValue("Build"));
				MethodPrefix = StringUtil.trimEmpty(attr.getValue("MethodPrefix"));
			}
			// Covers a manifest without a usable MethodPrefix, whether trimEmpty gave null or an
			// empty string.
			if(MethodPrefix==null ||MethodPrefix.length()==0){
				MethodPrefix = "$$" + idx.getAndIncrement();
			}
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				// Resources and the manifest are skipped; only class files are kept.
				if (name.endsWith(".class")==false)
					continue;
				InputStream is = jarFile.getInputStream(entry);
				byte[] bytes = FileUtil.readAll(is);
				if (!ArrayUtil.isEmpty(bytes) )
					rawEntry.put(StringUtil.cutOut(name, "."), bytes);
			}
		} catch (Throwable t) {
			// A failure is only logged, so the package keeps whatever entries were read before it.
			Logger.println("Load Error: " + jar.getAbsolutePath(), t);
		} finally {
			FileUtil.close(jarFile);
		}
	}

	private void loadBytes(byte[] bytes) {

		JarInputStream jar = null;
		try {
			jar = new JarInputStream(new ByteArrayInputStream(bytes));

			// JarInputStream finds the manifest only when it is at the start of the stream;
			// otherwise the defaults above stay.
			Manifest mf = jar.getManifest();
			if (mf != null) {
				Attributes attr = mf.getMainAttributes();
				PlugIn = StringUtil.trimEmpty(attr.getValue("PlugIn"));
				Build = CastUtil.cint(attr.getValue("Build"));
				MethodPrefix = StringUtil.trimEmpty(attr.getValue("MethodPrefix"));
			}
			if(MethodPrefix==null ||MethodPrefix.length()==0){
				MethodPrefix = "$$" + idx.getAndIncrement();
			}
			
			JarEntry ent = jar.getNextJarEntry();
			while (ent != null) {
				// Reads just the current entry, since the stream ends its data at the entry
				// boundary until getNextJarEntry moves on.
				byte[] buff = FileUtil.readAll(jar);
				if (buff != null && !ArrayUtil.isEmpty(buff) && ent.getName().endsWith(".class"))
					rawEntry.put(ent.getName(), buff);
				ent = jar.getNextJarEntry();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtil.close(jar);
		}
	}

	/**
	 * Returns false for an empty package or on the first class compiled for a newer JVM; classes
	 * handled before that stay in the maps.
	 */
	public boolean parseBytes() {
		if (rawEntry == null || rawEntry.size() == 0)
			return false;

		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<byte[]>> en = rawEntry.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<byte[]> ent = en.nextElement();

			ClassNodeX node = new ClassNodeX();
			// Keeps the original bytes on the node before ClassReader fills it; flags 0 means
			// debug info and frames are read too.
			node.realBody=ent.getValue();
			new ClassReader(ent.getValue()).accept(node, 0);

			node.parent = this;
			// parent is set first so buildWeave can reach this package.
			node.buildWeave();
			
			int major = BitUtil.getLow(node.version);
			// A class file newer than the running JVM could not be loaded, so the whole package is
			// rejected.
			if (major > SystemUtil.majorVersion) {
				Logger.println("Weaving", "fail " + this.toString() + " because " + node.name + " compiled by jdk" + SystemUtil.getJavaVersion(major));
				return false;
			}
			
			// A null match means a class copied as is, ignore drops the class, and any other value
			// is woven.
			if (node.match == null) {
				addClassEntry.put(node.realClassName, ent.getValue());
			} else if (!node.match.equals("ignore"))
				weavingEntry.put(node.realClassName, node);

		}
		return true;
	}

	/**
	 * Call after parseBytes. Each weaving class goes into one table by its match, and other match
	 * values are not registered. intern gives the list for a class name, so nodes added under the
	 * same name by other calls accumulate.
	 */
	public void regist(StringKeyClassNodeListMap  classTable, StringKeyClassNodeListMap  superTable,
			StringKeyClassNodeListMap interfaceTable) {
		
		StringEnumer en = weavingEntry.keys();
		while (en.hasMoreElements()) {
			String className = en.nextString();
			
			ClassNodeX classNode = weavingEntry.get(className);
			
			if (classNode.match.equals("class"))
				classTable.intern(className).add(classNode);
			else if (classNode.match.equals("super"))
				superTable.intern(className).add(classNode);
			else if (classNode.match.equals("interface"))
				interfaceTable.intern(className).add(classNode);
		}
	}
	
	private void waring(String className,ClassNodeX loaded,ClassNodeX newLoad){
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(AnsiPrint.red("Warning!!"));
			sb.append(" fail to load ").append(className);
			sb.append(" from [").append(newLoad.parent.name).append("]");
			sb.append(" because the weaving-class has already loaded from [").append(loaded.parent.name).append("]");
			
			Logger.info("WEAVING",sb.toString());
		} catch (Exception e) {
		}
	}
	/**
	 * Gives, for example, [a.jar] prefix=$$1; parseBytes uses it in the version failure message.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[").append(this.name);
		builder.append("]");
		builder.append(" prefix="+this.MethodPrefix);
		return builder.toString();
	}

}
