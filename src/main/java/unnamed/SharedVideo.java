/*
 * Holds one video path, which stays null until setPath is called.
 */
package unnamed;

public class SharedVideo {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
