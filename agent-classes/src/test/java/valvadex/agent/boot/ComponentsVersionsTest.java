/*
 * ComponentsVersions.add takes a jar name from a URL, a nested jar or a Windows path and splits it
 * into a name and a version. A name with several versions keeps each version once, joined by
 * commas. A jar name with no version, such as app.jar, is not added. The map prints in name order,
 * not in the order the jars were added.
 */
package valvadex.agent.boot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComponentsVersionsTest {
	@Test
	public void readsNameAndVersionFromJarNames() {
		ComponentsVersions.components.clear();
		ComponentsVersions.add("file:/opt/app/lib/spring-core-5.3.20.jar");
		ComponentsVersions.add("jar:file:/app.jar!/BOOT-INF/lib/log4j-1.2-api-2.17.1.jar!/");
		ComponentsVersions.add("C:\\lib\\netty-4.1.77.Final.jar");
		ComponentsVersions.add("/lib/guava-31.1-jre.jar");
		ComponentsVersions.add("/lib/spring-core-5.3.21.jar");
		ComponentsVersions.add("/lib/spring-core-5.3.21.jar");
		ComponentsVersions.add("/opt/app/app.jar");
		assertEquals("{guava=31.1-jre, log4j-1.2-api=2.17.1, netty=4.1.77.Final, spring-core=5.3.20,5.3.21}",
				ComponentsVersions.components.toString());
	}
}
