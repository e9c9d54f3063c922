/*
 * Sends JSON requests to an Atlas server's REST API over OkHttp. saveEntity posts a bulk batch of
 * entities and returns the guids Atlas assigned, and createModel posts type definitions read from
 * a template file. Each call builds its own client with long connect and read timeouts and passes
 * the caller's Authorization value through unchanged. Neither method throws: exceptions are
 * printed and swallowed, so callers learn of trouble only from an empty guid list or a log line.
 */
package com.evriro.grabit.atlas;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.atlas.model.atlasentity.AtlasEntity;
import com.evriro.grabit.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AtlasClient {

    private static final Logger LOG = LogManager.getLogger(AtlasClient.class);
    /**
     * Timeout in seconds for both connecting and reading, so one call can wait up to twenty
     * minutes per phase.
     */
    private static final int TIME_OUT = 1200;
    /**
     * Serializes the batch with fastjson and returns the assigned guids ordered by numeric key
     * from highest to lowest, because the keys are sorted ascending and the list is then reversed.
     * For example {"-1":"a","-2":"b"} sorts to [b, a] and reverses to [a, b]. A non-200 status, an
     * empty body, a body without guidAssignments or an exception yields an empty list.
     */
    public static List<String> saveEntity(String server, String credential, AtlasEntity p) {
        List<String> rs = new ArrayList<>();
        try {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(TIME_OUT, TimeUnit.SECONDS).readTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse("application/json");
            String content = JSONObject.toJSONString(p);
            RequestBody body = RequestBody.create(mediaType, content);
            Request request = new Request.Builder().url(String.format("%s/api/atlas/v2/entity/bulk", server))
                .method("POST", body).addHeader("Content-Type", "application/json")
                .addHeader("Authorization", credential).build();
            Response r = client.newCall(request).execute();
            if (200 != r.code()) {
                r.close();
                return rs;
            }
            String responseText = new String(r.body().bytes());
            if (!"".equals(responseText)) {
                JSONObject guidAssignments = JSONObject.parseObject(responseText).getJSONObject("guidAssignments");
                if (null != guidAssignments) {
                    Iterator<Map.Entry<String, Object>> it = guidAssignments.entrySet().iterator();
                    Map<Long, String> map = new HashMap<>();
                    while (it.hasNext()) {
                        Map.Entry<String, Object> next = it.next();
                        // Every key must parse as a long and every value must be a string;
                        // otherwise this throws before anything is added, and the catch returns
                        // the empty list.
                        map.put(Long.valueOf(next.getKey()), (String) next.getValue());
                    }
                    map.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(x -> rs.add(x.getValue()));
                    Collections.reverse(rs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * Reads create_model.txt from the working directory, replaces each quoted '${DB_VENDOR}'
     * placeholder (the quotes included) with vendor, and posts the result to the typedefs
     * endpoint. Nothing is returned. An errorMessage object inside a 200 response is logged, and
     * any other status passes silently.
     */
    public static void createModel(String credential, String vendor, String server) {
        try {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(TIME_OUT, TimeUnit.SECONDS).readTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse("application/json");
            String rootPath = System.getProperty("user.dir");
            String p = FileUtil.readFileContent(new File(rootPath + "/create_model.txt"))
                    .replaceAll("'\\$\\{DB_VENDOR}'", vendor);
            RequestBody body = RequestBody.create(mediaType, p);
            Request request = new Request.Builder().url(String.format("%s/api/atlas/v2/types/typedefs", server))
                    .method("POST", body).addHeader("rContent-Type", "application/json")
                    .addHeader("Authorization", credential).build();
            Response r = client.newCall(request).execute();
            if (200 == r.code()) {
                String responseText = new String(r.body().bytes());
                if (!"".equals(responseText)) {
                    JSONObject errorMessage = JSONObject.parseObject(responseText).getJSONObject("errorMessage");
                    if (null != errorMessage) {
                        LOG.error(errorMessage.toJSONString());
                    }
                }
            }
            r.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
