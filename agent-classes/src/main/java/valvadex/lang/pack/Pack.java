/*
 * Contract for serializable packs: a type code plus write and read over data streams.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public interface Pack {
	short getPackType();
	void write(DataOutputX dout) throws IOException;
	Pack read(DataInputX din) throws IOException;
}
