/*
 * Read-only view of a pack's identifiers, time, type, category, and named tag and field values.
 */
package valvadex.lang.pack;

import valvadex.lang.value.Value;

public interface ITagPack {

	long getPcode();

	long getTime();

	int getOid();

	int getOKind();

	int getONode();

	short getPackType();

	String getCategory();

	Value getTag(String name);

	Value getField(String name);
}
