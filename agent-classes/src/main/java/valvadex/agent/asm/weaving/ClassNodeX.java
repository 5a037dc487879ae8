/*
 * Extends an ASM ClassNode with lookup tables and weaving settings read from the class's own
 * annotations. Once the node is filled, buildNormal indexes fields by name and methods by name and
 * descriptor. buildWeave does the same, then reads a class-level Weaving or SkipLoad annotation
 * into match, realClassName and prefix, and registers each traced method with WeavingHookSet or
 * marks it skipped.
 */
package valvadex.agent.asm.weaving;

import java.util.Enumeration;
import java.util.List;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.SkipMethod;
import valvadex.agent.api.weaving.Tracing;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.LinkedMap;
import valvadex.util.StringUtil;

public class ClassNodeX extends ClassNode {

	private static final String WEAVING = Type.getType(Weaving.class).getDescriptor();
	private static final String SKIP_LOAD = Type.getType(SkipLoad.class).getDescriptor();
	private static final String TRACING = Type.getType(Tracing.class).getDescriptor();
	private static final String SKIP_METHOD = Type.getType(SkipMethod.class).getDescriptor();

	public valvadex.agent.asm.weaving.WeavePackage parent;

	public ClassNodeX() {
		super(IASM.API);
	}

	public String match = null;
	public String realClassName;
	public byte[] realBody;
	public String prefix;
	public boolean hasPrefix = false;

	
	public LinkedMap<Method, MethodNodeWrap> methodMap = new LinkedMap();
	public LinkedMap<String, FieldNode> fieldMap = new LinkedMap();

	public void buildNormal() {
		for (FieldNode f : fields) {
			fieldMap.put(f.name, f);
		}

		for (int i = 0; i < methods.size(); i++) {
			MethodNode m = methods.get(i);
			methodMap.put(new Method(m.name, m.desc), new MethodNodeWrap(i, m));
		}

		// Defaults to the class's own name; buildWeave may replace it from the annotation.
		realClassName = name;
	}

	public void buildWeave() {
		buildNormal();
		
		if (visibleAnnotations != null) {
			for (AnnotationNode annotationNode : visibleAnnotations) {
				// Weaving sets match to "class" before parsing, so an annotation without a match
				// value still yields "class"; whichever of Weaving or SkipLoad comes last in the
				// list decides match.
				if (annotationNode.desc.equals(WEAVING)) {
					match = "class";
					realClassName = name;
					parse(annotationNode); // update match, realClassName or prefix
					continue;
				}else if (annotationNode.desc.equals(SKIP_LOAD)) {
					match = "ignore";
					realClassName = name;
				}
			}
		}

		
		Enumeration<MethodNodeWrap> en = methodMap.values();
		while (en.hasMoreElements()) {
			MethodNodeWrap m = en.nextElement();
			List<AnnotationNode> annoList = m.method.visibleAnnotations;
			if (annoList != null) {
				for (AnnotationNode annotationNode : annoList) {
					if (annotationNode.desc.equals(TRACING)) {
						// A missing tx value, or any value other than http or service, registers a
						// plain profile hook; the comparison ignores case because parseTrace
						// lowercases the value.
						String txmode = parseTrace(annotationNode);
						if (txmode == null) {
							WeavingHookSet.addProfile(name, m.method.name, m.method.desc);
						} else {
							if ("http".equals(txmode)) {
								WeavingHookSet.addHttpTx(name, m.method.name, m.method.desc);
							} else if ("service".equals(txmode)) {
								WeavingHookSet.addServiceTx(name, m.method.name, m.method.desc);
							} else {
								WeavingHookSet.addProfile(name, m.method.name, m.method.desc);
							}
						}
						// Only the first Tracing or SkipMethod annotation on a method is acted on.
						break;
					}else if (annotationNode.desc.equals(SKIP_METHOD)) {
						m.skip = true;
						break;
					}
				}
			}
		}
	}

	private void parse(AnnotationNode annotationNode) {
		if (null != annotationNode.values) {

			// ASM keeps annotation values as a flat list of alternating names and values, so the
			// loop steps by two; for example [name, "a.B", prefix, "x.y"] sets realClassName to
			// a/B and prefix to x/y.
			for (int i = 0; i < annotationNode.values.size(); i += 2) {

				if ("match".equals(annotationNode.values.get(i))) {
					match = StringUtil.toLower(String.valueOf(annotationNode.values.get(i + 1)));
				} else if ("name".equals(annotationNode.values.get(i))) {
					realClassName = String.valueOf(annotationNode.values.get(i + 1)).replace('.', '/');
				} else if ("prefix".equals(annotationNode.values.get(i))) {
					prefix = String.valueOf(annotationNode.values.get(i + 1)).replace('.', '/');
				}
			}
		}
		// Computed after the loop, so hasPrefix stays false when no prefix value is present.
		hasPrefix = StringUtil.isNotEmpty(prefix);
	}
	private String parseTrace(AnnotationNode annotationNode) {
		if (null != annotationNode.values) {
			for (int i = 0; i < annotationNode.values.size(); i += 2) {
				if ("tx".equals(annotationNode.values.get(i))) {
					return StringUtil.toLower(String.valueOf(annotationNode.values.get(i + 1)));
				}
			}
		}
		return null;
	}

}
