/*
 * Tallies collection-typed fields: objCount counts holder objects, the Instance fields count Map,
 * List and Set fields found, and the Elements fields sum their sizes; merge adds another tally
 * field by field.
 */
package valvadex.agent.counter.collection;

public class COUNT {
	public int objCount = 0;
	public int mapInstance = 0, mapElements = 0;
	public int listInstance = 0, listElements = 0;
	public int setInstance = 0, setElements = 0;

	public int size() {
		return (mapElements + listElements + setElements);
	}

	public int getInitCount() {
		return (mapInstance + listInstance + setInstance);
	}

	public void merge(COUNT other) {
		this.objCount += other.objCount;
		this.mapInstance += other.mapInstance;
		this.mapElements += other.mapElements;
		this.listInstance += other.listInstance;
		this.listElements += other.listElements;
		this.setInstance += other.setInstance;
		this.setElements += other.setElements;
	}
}
