package unnamed;

public class SharedVideo {
    private String path;

    public void setPath(String path) {
        this.path = path;
    }
}
