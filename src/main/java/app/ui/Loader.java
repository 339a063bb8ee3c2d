/*
 * Opens the shared record store and hands the bundled pages to their pages. /pages.dat holds a
 * byte count of records, each an int page id, an int session id, an int page number and an int
 * length followed by that many bytes of page data. A record whose id has no registered page is
 * skipped.
 */
package app.ui;

import java.io.DataInputStream;

public class Loader {
    public static void init() {
        ScreenManager.recordStore = new RecordStore("settings");
    }

    public static void start() {
        try {
            DataInputStream input = new DataInputStream(ScreenManager.midlet.getClass().getResourceAsStream("/pages.dat"));
            byte count = input.readByte();
            for (int i = 0; i < count; ++i) {
                int pageId = input.readInt();
                int sessionId = input.readInt();
                int pageNumber = input.readInt();
                int length = input.readInt();
                Page page = ScreenManager.getPage(pageId);
                if (page == null) {
                    ScreenManager.skipFully(input, length);
                    continue;
                }
                byte[] data = new byte[length];
                input.readFully(data);
                page.load(pageId, sessionId, pageNumber, data, 0, length);
            }
            input.close();
        }
        catch (Exception exception) {
            Log.log(new Loader(), new StringBuffer("cannot load pages: ").append(exception).toString());
        }
    }
}
