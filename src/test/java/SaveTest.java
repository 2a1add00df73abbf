/*
 * Sets value 9 and string 7, saves, and reads the raw record back to check its layout. A new
 * GameCanvas then has to restore both from the store and count one more launch in value 3. Last, a
 * record with only the ints must make the constructor fall back to its defaults.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 16: the save is one RMS record of 23 ints then 10 UTF strings, read back at the next start. */
public class SaveTest {
    @Test
    public void saveHoldsTheValuesAndStringsAndTheNextStartReadsThem() throws Exception {
        GameHost.start();
        GameHost.waitFor("a screen", GameHost::settled, 30000);
        GameCanvas.setValue(9, 4321);
        GameCanvas.setString(7, "SAVED");
        GameCanvas.saveState();

        // Passing false requires the store to exist already; RMS throws otherwise.
        RecordStore store = RecordStore.openRecordStore("GameSave", false);
        assertEquals(1, store.getNumRecords());
        // RMS record ids start at 1.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        for (int i = 0; i < 23; i++) {
            assertEquals("value " + i, GameCanvas.getValue(i), in.readInt());
        }
        for (int i = 0; i < 10; i++) {
            assertEquals("string " + i, GameCanvas.getString(i), in.readUTF());
        }
        assertEquals("nothing more", 0, in.available());

        int launches = GameCanvas.getValue(3);
        // Both are cleared so the values checked below can only come from the save.
        GameCanvas.setValue(9, 0);
        GameCanvas.setString(7, "");
        new GameCanvas();
        assertEquals(4321, GameCanvas.getValue(9));
        assertEquals("SAVED", GameCanvas.getString(7));
        assertEquals(launches + 1, GameCanvas.getValue(3));

        // The 92 bytes fill exactly the 23 ints, so reading the first string runs out of data and
        // the defaults are expected for ints and strings alike.
        GameUtil.saveSaveData(new byte[23 * 4]);
        new GameCanvas();
        assertEquals("a save cut short gives way to the defaults", 5000, GameCanvas.getValue(9));
        assertEquals("SOTODO", GameCanvas.getString(7));
    }
}
