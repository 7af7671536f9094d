// Stand-in for the platform: an entry shown as cards.
package kd.bos.form.cardentry;

import java.util.Arrays;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        send("setChildVisible", row + ":" + Arrays.toString(keys) + "=" + visible);
    }
}
