package unnamed;

/**
 * Name/value pair. Both fields are set only in the constructor and have no setters.
 */
public final class KeyValuePair {
    
    private String key = "";
    private String value = "";

    public KeyValuePair(String name, String value) {
        this.key = name;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }
    
}
