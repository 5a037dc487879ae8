/*
 * ProcessTypeDetector.findType checks the main class first and the system properties second. With
 * a null command it decides by the properties alone.
 */
package valvadex.agent.boot;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class ProcessTypeDetectorTest {
	@Test
	public void findsTypeFromMainClassThenProperties() {
		Properties p = new Properties();
		assertEquals(JavaTypeEnum.JAVA, ProcessTypeDetector.findType("com.acme.Main arg", p));
		assertEquals(JavaTypeEnum.TOMCAT, ProcessTypeDetector.findType("org.apache.catalina.startup.Bootstrap start", p));
		p.setProperty("catalina.home", "/opt/tomcat");
		assertEquals(JavaTypeEnum.TOMCAT, ProcessTypeDetector.findType("com.acme.Main", p));
		// the main class wins over a property an embedded server may set
		assertEquals(JavaTypeEnum.SPRINGBOOT, ProcessTypeDetector.findType("org.springframework.boot.loader.JarLauncher", p));
		// catalina.home is still set from before, so a null command gives TOMCAT.
		assertEquals(JavaTypeEnum.TOMCAT, ProcessTypeDetector.findType(null, p));
		assertEquals("TC", JavaTypeEnum.getShortName("Tomcat"));
		// A value with no known long name is returned unchanged.
		assertEquals("AP", JavaTypeEnum.getShortName("AP"));
	}
}
