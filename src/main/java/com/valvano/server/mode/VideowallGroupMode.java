/*
 * A video wall group: its id, grid size in rows and columns, and each RX's id, row, column,
 * orientation and id-display flag.
 */
package com.valvano.server.mode;

import java.util.ArrayList;

public class VideowallGroupMode {
    public int videowallId;
    public Layout layout;
    public ArrayList<Rx> RX;

    public static class Layout{
        public int totalRowNumbers;
        public int totalColumnNumbers;
    }

    public static class Rx{
        public int rxId;
        public boolean displayShowRxId;
        public int orientation;

        public int rowNumber;
        public int columnNumber;
    }

}
