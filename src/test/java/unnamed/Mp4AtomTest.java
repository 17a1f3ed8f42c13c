/*
 * Checks that a parent's size counts a child added to its child afterwards: 8 + 8 + 12 = 28.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mp4AtomTest {

    @Test
    public void aParentCountsWhatItsChildGetsAfterBeingAdded() {
        Mp4Atom moov = new Mp4Atom("moov");
        Mp4Atom trak = new Mp4Atom("trak");
        moov.addChild(trak);
        trak.addChild(new Mp4Atom("tkhd", (byte) 0, 7));
        assertEquals(8 + 8 + 12, moov.getSize());
        assertEquals(28, moov.toBytes().length);
    }
}
