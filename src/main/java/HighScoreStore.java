/*
 * Keeps a five-entry high-score table, level progress and a sound flag in a MIDP record store,
 * with every value stored as a string record. The constructor opens or creates the store and, if
 * it is empty, adds fourteen records in a fixed order so that their IDs match the layout that
 * every accessor uses. Scores stay in descending order: findRank finds the first slot a score
 * beats, and insertScore shifts the lower entries down before writing into that slot. Errors are
 * printed and swallowed, and a failed read yields "0".
 */
import javax.microedition.rms.RecordStore;

/**
 * Record layout: records 1-10 hold five score/name pairs, 11 the highest level
 * reached, 12 the current level and 13 the sound setting.
 */
public class HighScoreStore {
    private RecordStore rs = null;

    public HighScoreStore() {
        try {
            rs = RecordStore.openRecordStore("FootChix", true);
            // Seeding runs only on an empty store, so saved data survives, and the order of the
            // additions fixes the IDs, starting from 1 in a new store.
            if (rs.getNumRecords() == 0) {
                for (int i = 0; i < 5; i++) {
                    System.out.println("create");
                    addRecord("0");
                    addRecord("No one");
                }
                addRecord("0");
                addRecord("0");
                addRecord("1");
                addRecord("1");
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        System.out.println("end create");

    }


    private void addRecord(String s) {
        byte[] data = s.getBytes();
        try {
            rs.addRecord(data, 0, data.length);
        } catch (Exception ioe) {
            System.err.println(ioe.toString());
        }
    }

    private void replaceRecord(int id, String s) {
        byte[] data = s.getBytes();
        try {
            rs.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }

    private String readRecord(int id) {
        // A record longer than 30 bytes makes getRecord throw, so the method falls back to "0".
        byte[] data = new byte[30];
        int len = 0;

        try {
            len = rs.getRecord(id, data, 0);
        } catch (Exception e) {
            System.err.println("read record " + id + " " + e.toString());
            // Returning "0" keeps the Integer.valueOf parsing in the callers working after a
            // failed read.
            return "0";
        }

        return new String(data, 0, len);
    }

    public void close() {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }

    public boolean isHighScore(int score) {
        if (findRank(score) == -1) {
            return false;
        }
        return true;

    }

    public int findRank(int score) {
        int i;

        // The test is strictly greater, so ties rank below the existing entry; with scores
        // 500,300,300,100,0, a score of 300 gets rank 3.
        for (i = 0; i < 5; i++) {
            if (score > (Integer.valueOf(getScore(i))).intValue()) {
                return i;
            }
        }

        return -1;
    }

    public void insertScore(String name, int score) {
        int rank = findRank(score);

        if (rank == -1)
            return;

        // Copying from the bottom up moves each entry before it is overwritten, and the old slot 4
        // entry is dropped.
        for (int i = 4; i > rank; i--) {
            setScore(i, (Integer.valueOf(getScore(i - 1)).intValue()));
            setName(i, getName(i - 1));
        }

        setScore(rank, score);
        setName(rank, name);
    }

    public byte getMaxLevel() {
        return (Integer.valueOf(readRecord(11))).byteValue();
    }

    public byte getLevel() {
        return (Integer.valueOf(readRecord(12))).byteValue();
    }

    /**
     * Slot p uses record 1+2p for its score and 2+2p for its name, so slot 2 is records 5 and 6.
     */
    public String getScore(int p) {

        return readRecord(1 + p * 2);
    }

    public String getName(int p) {
        return readRecord((1 + p * 2) + 1);
    }

    public void updateMaxLevel(byte level) {
        // The stored maximum only ever rises.
        if (level > getMaxLevel()) {
            replaceRecord(11, String.valueOf(level));
        }
    }

    public void setLevel(byte level) {
        replaceRecord(12, String.valueOf(level));
    }

    public void setScore(int p, int score) {
        replaceRecord(1 + p * 2, String.valueOf(score));
    }

    public void setName(int p, String name) {
        replaceRecord(2 + p * 2, name);
    }

    private boolean readFlag(int id) {
        int num;
        num = Integer.valueOf(readRecord(id)).intValue();
        // Any stored value other than 1 reads as false.
        if (num == 1) {
            return true;
        } else {
            return false;
        }
    }

    private void writeFlag(int id, boolean value) {
        if (value) {
            replaceRecord(id, "1");
        } else {
            replaceRecord(id, "0");
        }

    }

    public void setSoundEnabled(boolean value) {
        writeFlag(13, value);
    }

    public boolean getSoundEnabled() {
        return readFlag(13);
    }

}
