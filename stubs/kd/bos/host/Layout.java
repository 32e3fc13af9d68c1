// Stand-in for the host platform: a form's or report's layout, read from layout/<number>.json on the classpath.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class Layout {
    private final JSONObject json;

    private Layout(JSONObject json) {
        this.json = json;
    }

    public static Layout load(String number) {
        try (InputStream in = Layout.class.getClassLoader().getResourceAsStream("layout/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no layout for form " + number);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new Layout(JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String number() {
        return json.getString("number");
    }

    public String kind() {
        String kind = json.getString("kind");
        return kind == null ? "form" : kind;
    }

    public String entity() {
        return json.getString("entity");
    }

    public List<String> plugins() {
        List<String> plugins = new ArrayList<>();
        JSONArray array = json.getJSONArray("plugins");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                plugins.add(array.getString(i));
            }
        }
        return plugins;
    }

    public String dataPlugin() {
        return json.getString("dataPlugin");
    }

    public JSONObject json() {
        return json;
    }
}
