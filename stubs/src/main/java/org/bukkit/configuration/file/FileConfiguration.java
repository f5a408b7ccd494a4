// Stand-in for the Bukkit/Paper API, which is not served: only the members the plug-in calls.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A YAML configuration read with SnakeYAML; paths use dots between nested keys. Like Bukkit,
 * getX(path, def) answers def when the file lacks the path, and contains(path) also looks at the
 * defaults (the plug-in jar's own file).
 */
public class FileConfiguration {

    private final Map<String, Object> root;
    private final FileConfiguration defaults;

    public FileConfiguration(Map<String, Object> root, FileConfiguration defaults) {
        this.root = root == null ? new LinkedHashMap<>() : root;
        this.defaults = defaults;
    }

    public static FileConfiguration load(InputStream in, FileConfiguration defaults) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Map<String, Object> root = new Yaml().load(reader);
            return new FileConfiguration(root, defaults);
        }
    }

    /** The value at the path in this file, or null. */
    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    public boolean contains(String path) {
        return get(path) != null || (defaults != null && defaults.contains(path));
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }
}
