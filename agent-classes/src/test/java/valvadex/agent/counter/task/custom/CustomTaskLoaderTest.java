/*
 * CustomTaskLoader.load reads custom_task_class from Configure and sets CountCollector.customTask.
 * The instance is kept while the name stays the same, and becomes null for a class that cannot be
 * found or an empty name. Going back to a valid name after a failure builds a new instance.
 * waitForInit runs before the property is edited.
 */
package valvadex.agent.counter.task.custom;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

public class CustomTaskLoaderTest {
	/**
	 * A public static no-op class with an implicit no-argument constructor, so the loader can
	 * build it by name.
	 */
	public static class Task implements ICounterTask {
		public void process(CounterPack1 p) {
		}
	}

	@Test
	public void loadsOnChangeOnlyAndClears() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();
		conf.property.setProperty("custom_task_class", Task.class.getName());
		CustomTaskLoader.load(null);
		ICounterTask t = CountCollector.customTask;
		assertTrue(t instanceof Task);
		CustomTaskLoader.load(null);
		// A second load with the same name keeps the same instance.
		assertSame(t, CountCollector.customTask);

		conf.property.setProperty("custom_task_class", "no.such.Task");
		CustomTaskLoader.load(null);
		assertNull(CountCollector.customTask);
		conf.property.setProperty("custom_task_class", Task.class.getName());
		CustomTaskLoader.load(null);
		// After the null in between, the same name yields a new instance.
		assertNotSame(t, CountCollector.customTask);
		conf.property.setProperty("custom_task_class", "");
		CustomTaskLoader.load(null);
		assertNull(CountCollector.customTask);
	}
}
