/*
 * A page that ScreenManager keeps under an id. load gets the page's bytes, data from offset for
 * length bytes, with the session and page number it was sent under.
 */
package app.ui;

public interface Page {
    public void load(int pageId, int sessionId, int pageNumber, byte[] data, int offset, int length);
}
