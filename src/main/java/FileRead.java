/*
 * Reads named .ott resources from /music/ into a byte-array cache keyed by name, and gives the
 * shared NM object its own copy of a cached entry. load must run for a name before copyMusic can
 * find it, and remove drops the cached bytes.
 */
import java.io.InputStream;
import java.util.Hashtable;

public class FileRead {

    public NM nm;
    public Hashtable musicList = new Hashtable();
    private static final String fileRoute = "/music/";

    public FileRead(NM n) {
        nm = n;
    }

    public void load(String fn) {
        if (musicList.containsKey(fn)) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream(fileRoute + fn + ".ott");
            int ch;
            byte b[] = new byte[0];
            byte d[] = new byte[1024];
            byte c[] = null;
            // Each chunk of up to 1024 bytes is appended by allocating an array of the combined
            // length, so b always holds everything read so far; a 2500-byte file passes through
            // arrays of 1024, 2048 and 2500 bytes.
            while ((ch = in.read(d)) != -1) {
                c = new byte[b.length + ch];
                System.arraycopy(b, 0, c, 0, b.length);
                System.arraycopy(d, 0, c, b.length, ch);
                b = c;
            }
            musicList.put(fn, b);
            in.close();
        } catch (Exception e) {
            System.out.println("Error reaing file= " + fn);
            System.out.println("Error:" + e.toString());
        }
    }

    public void copyMusic(String n) {
        if (musicList.containsKey(n)) {
            byte[] b = (byte[]) musicList.get(n);
            // The copy is made element by element, so later writes to nm.music leave the cached
            // bytes as they were.
            nm.music = new byte[b.length];
            for (int x = 0; x < b.length; x++) {
                nm.music[x] = b[x];
            }
        } else {
            System.out.println("Error reading file= " + n);
        }
    }

    public void remove(String n) {
        musicList.remove(n);
    }
}
