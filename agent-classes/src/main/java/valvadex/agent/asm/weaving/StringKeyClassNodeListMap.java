/*
 * Maps string keys to lists of ClassNodeX, where create returns a fresh empty ArrayList for the
 * key it is given.
 */
package valvadex.agent.asm.weaving;

import java.util.ArrayList;
import java.util.List;

import valvadex.util.StringKeyLinkedMap;

public class StringKeyClassNodeListMap extends StringKeyLinkedMap<List<ClassNodeX>> {

    @Override
    protected List<ClassNodeX> create(String key) {
        return new ArrayList<>();
    }
}
