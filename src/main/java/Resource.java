// A loaded resource: its (possibly packed) id and the decoded payload.
public final class Resource {
    public int id;
    public Object data;

    public Resource(int id, Object data) {
        this.id = id;
        this.data = data;
    }
}
