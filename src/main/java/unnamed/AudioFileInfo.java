/*
 * A plain holder for one audio file's name, path, modification time and size; it has setters only,
 * so nothing here reads the values back.
 */
package unnamed;

public class AudioFileInfo {
    private String name;
    private String path;
    private long lastModified;
    private long size;

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
