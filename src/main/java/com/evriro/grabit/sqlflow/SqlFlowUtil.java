/*
 * Each public method puts its fields into an ordered map and sends them as one POST. request
 * builds the body and post executes it on the single shared client, returning the reply text
 * without checking the HTTP status. Only getToken reads the reply, retrying itself when the call
 * fails; exportLineage streams the reply into a file instead of returning it. Every method except
 * getToken sends a token field, so a token from getToken is needed first. The client is the only
 * state kept between calls.
 */
package com.evriro.grabit.sqlflow;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.sqlflow.req.ExportLineageReq;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Client of the SQLFlow server. Every call is a POST of form fields named like the parameters;
 * the job zip goes as the multipart file part "sqlfiles". Replies are returned as they come.
 */
public class SqlFlowUtil {

    private static final Logger LOG = LogManager.getLogger(SqlFlowUtil.class);

    /**
     * A wrong address fails within the connect timeout; analysing a large upload may take long,
     * hence the longer read and write timeouts.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient().newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(600, TimeUnit.SECONDS)
            .writeTimeout(600, TimeUnit.SECONDS).build();

    /**
     * Number of attempts after the first one when the server cannot be reached.
     */
    private static final int TOKEN_RETRIES = 2;

    /**
     * Returns the token, or "" when the server cannot be reached or refuses. count is the number of
     * attempts made before this one.
     */
    public static String getToken(String url, String userId, String secretKey, int count) {
        // LinkedHashMap keeps the fields in the order they are put, which is the order they appear
        // in the request body.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", userId);
        params.put("secretKey", secretKey);
        try {
            // post does not check the HTTP status, so an error page arrives as text and is judged
            // only by its code field.
            String result = post(url, params, null);
            JSONObject json = JSONObject.parseObject(result);
            // Comparing from the constant side handles a reply that has no code, where getInteger
            // returns null.
            if (null != json && Integer.valueOf(200).equals(json.getInteger("code"))) {
                return json.getString("token");
            }
            // A reply that parses but does not carry code 200 is not retried; it falls through to
            // "".
            LOG.error("get token from sqlflow failed. result: " + result);
        } catch (Exception e) {
            LOG.error("get token from sqlflow failed. url: " + url + ", " + e.getMessage());
            // Text that is not JSON also throws and is retried like a network error. Starting at
            // count 0, the calls run with 0, 1 and 2, so at most three attempts are made.
            if (count < TOKEN_RETRIES) {
                return getToken(url, userId, secretKey, count + 1);
            }
        }
        return "";
    }

    public static String submitJob(String path, String url, String dbvendor, String userId, String token, String jobName,
                                   String csvFormat, String objectCodeEncloseChar, String objectCodeEscapeChar, Boolean simple) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("dbvendor", dbvendor);
        params.put("jobName", jobName);
        params.put("userId", userId);
        params.put("token", token);
        params.put("csvFormat", csvFormat);
        params.put("objectCodeEncloseChar", objectCodeEncloseChar);
        params.put("objectCodeEscapeChar", objectCodeEscapeChar);
        // simple is a Boolean, so a null becomes the text "null" and is still sent, while request
        // drops the other null fields.
        params.put("simple", String.valueOf(simple));
        // A non-null path makes request build a multipart body that carries the zip.
        return post(url, params, path);
    }

    /**
     * With a jobId the uploaded part joins that job, otherwise a new job is made.
     */
    public static String submitPersistJob(String path, String url, String dbvendor, String userId, String token, String jobName,
                                          boolean incremental, String jobId, boolean simple) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("dbvendor", dbvendor);
        params.put("jobName", jobName);
        params.put("userId", userId);
        params.put("token", token);
        // incremental and simple are primitives and always go out as "true" or "false"; a null
        // jobId is left out of the form.
        params.put("incremental", String.valueOf(incremental));
        params.put("jobId", jobId);
        params.put("simple", String.valueOf(simple));
        return post(url, params, path);
    }

    /**
     * Unlike the other submit methods, it sends no dbvendor field.
     */
    public static String submitAffectJob(String path, String url, boolean columnLevel, String userId, String token, String jobName,
                                         String jobId) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("columnLevel", String.valueOf(columnLevel));
        params.put("userId", userId);
        params.put("token", token);
        params.put("jobName", jobName);
        params.put("jobId", jobId);
        return post(url, params, path);
    }

    /**
     * The job is looked up by jobName when jobId is empty.
     */
    public static String getStatus(String url, String userId, String token, String jobId, String jobName) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", userId);
        params.put("token", token);
        // A null jobId or jobName is dropped from the form rather than sent empty.
        params.put("jobId", jobId);
        params.put("jobName", jobName);
        return post(url, params, null);
    }

    public static String deleteUserJob(String url, String userId, String token, String jobId) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", userId);
        params.put("token", token);
        params.put("jobId", jobId);
        return post(url, params, null);
    }

    public static String leftMostSourceTable(String url, String jobId, String token, String userId, String tableNamePattern) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("jobId", jobId);
        params.put("token", token);
        params.put("userId", userId);
        params.put("tableNamePattern", tableNamePattern);
        return post(url, params, null);
    }

    /**
     * Saves the exported document to the request's downloadFilePath, making its folders. The
     * returned text contains "success" only when the file was written.
     */
    public static String exportLineage(ExportLineageReq req) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", req.getUserId());
        params.put("token", req.getToken());
        params.put("jobId", req.getJobId());
        params.put("tableToTable", String.valueOf(req.isTableToTable()));
        params.put("format", req.getFormat());
        // Runs the call itself instead of through post, because it checks the status and streams
        // the body rather than returning it.
        try (Response response = CLIENT.newCall(request(req.getUrl(), params, null)).execute()) {
            if (!response.isSuccessful()) {
                LOG.error("export lineage failed. result: " + response.body().string());
                // A bad status throws nothing: a 401 reply, for example, returns "export lineage
                // failed. http status 401" and writes no file.
                return "export lineage failed. http status " + response.code();
            }
            File file = new File(req.getDownloadFilePath());
            // The absolute form gives even a bare file name a parent, the working folder; if
            // mkdirs fails, Files.copy later throws an IOException.
            if (null != file.getAbsoluteFile().getParentFile()) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
            try (InputStream in = response.body().byteStream()) {
                // The body is streamed to disk without being held in memory, and any earlier file
                // at the same path is replaced.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return "export lineage success.";
        }
    }

    private static String post(String url, Map<String, String> params, String path) throws IOException {
        // Closing the response after reading releases the connection; I/O failures propagate to
        // the caller as IOException.
        try (Response response = CLIENT.newCall(request(url, params, path)).execute()) {
            return response.body().string();
        }
    }

    /**
     * Fields whose value is null are left out.
     */
    private static Request request(String url, Map<String, String> params, String path) {
        RequestBody body;
        if (null != path) {
            File file = new File(path);
            // The file part always goes first, under the name sqlfiles with media type
            // application/zip whatever the file holds, and the fields follow it.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("sqlfiles", file.getName(), RequestBody.create(MediaType.parse("application/zip"), file));
            params.forEach((k, v) -> {
                if (null != v) {
                    builder.addFormDataPart(k, v);
                }
            });
            body = builder.build();
        } else {
            // Without a file, the fields go as a URL-encoded form.
            FormBody.Builder builder = new FormBody.Builder();
            params.forEach((k, v) -> {
                if (null != v) {
                    builder.add(k, v);
                }
            });
            body = builder.build();
        }
        return new Request.Builder().url(url).post(body).build();
    }
}
