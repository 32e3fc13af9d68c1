// Stand-in for the host platform: entity metadata, read from entity/<name>.json on the classpath.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    /** The entity's type; its name is matched without regard to case. */
    public static MainEntityType getDataEntityType(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        MainEntityType t = CACHE.get(key);
        if (t == null) {
            t = MainEntityType.parse(key, JSON.parseObject(read(name.trim(), key), Feature.OrderedField));
            CACHE.put(key, t);
        }
        return t;
    }

    private static String read(String name, String key) {
        ClassLoader cl = EntityMetadataCache.class.getClassLoader();
        InputStream in = cl.getResourceAsStream("entity/" + name + ".json");
        if (in == null) {
            in = cl.getResourceAsStream("entity/" + key + ".json");
        }
        if (in == null) {
            throw new IllegalArgumentException("no schema for entity " + name + " (entity/" + key + ".json)");
        }
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
