package com.evriro.grabit.util;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FileUtil {
    private static final Logger LOG = LogManager.getLogger(FileUtil.class);

    /**
     * The files that the last refreshFileList collected and dirToMove copies.
     */
    private static final List<File> fileList = new ArrayList<>();

    private FileUtil() {
    }

    /**
     * 读取文件内容，读取失败返回 null
     */
    public static String readFileContent(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error("read file failed. path: " + file.getPath(), e);
            return null;
        }
    }

    /**
     * Reads the file line by line; every line, the last one too, ends with "\n".
     */
    public static String readFileContentByLine(File file) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            LOG.error("read file failed. path: " + file.getPath(), e);
        }
        return builder.toString();
    }

    /**
     * The lines of the file in a list the caller may change, or an empty list when it cannot be read.
     */
    public static List<String> readList(File file) {
        try {
            return new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.error("read file failed. path: " + file.getPath(), e);
            return new ArrayList<>();
        }
    }

    /**
     * 将json写入文件
     */
    public static void writeFile(String path, Object json) throws IOException {
        writeText(path, JSON.toJSONString(json));
    }

    /**
     * Writes the text, replacing the file. Missing parent folders are made.
     */
    public static void writeText(String path, String text) throws IOException {
        Path target = new File(path).toPath();
        mkParent(target);
        Files.write(target, text.getBytes(StandardCharsets.UTF_8));
    }

    public static OutputStream outStream(String path) throws IOException {
        Path target = new File(path).toPath();
        mkParent(target);
        return new FileOutputStream(target.toFile());
    }

    /**
     * 压缩目录。keepDirStructure 为 true 时保留目录结构，否则所有文件放在压缩包根目录。压缩后关闭 out。
     */
    public static void toZip(String srcDir, OutputStream out, boolean keepDirStructure) throws IOException {
        File source = new File(srcDir);
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            File[] files = source.listFiles();
            if (null == files) {
                return;
            }
            for (File file : files) {
                compress(file, zos, file.getName(), keepDirStructure);
            }
        }
    }

    private static void compress(File file, ZipOutputStream zos, String name, boolean keepDirStructure) throws IOException {
        if (file.isFile()) {
            zos.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), zos);
            zos.closeEntry();
            return;
        }
        File[] files = file.listFiles();
        if (null == files) {
            return;
        }
        if (files.length == 0 && keepDirStructure) {
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
        }
        for (File child : files) {
            compress(child, zos, keepDirStructure ? name + "/" + child.getName() : child.getName(), keepDirStructure);
        }
    }

    /**
     * Extracts every .zip below path into the folder that holds it, then deletes the zip.
     */
    public static void unZip(String path) throws IOException {
        List<File> files = new ArrayList<>();
        getAllFiles(new File(path), files);
        for (File file : files) {
            if (file.getName().toLowerCase().endsWith(".zip")) {
                extract(file);
            }
        }
    }

    private static void extract(File zip) throws IOException {
        Path dir = zip.getAbsoluteFile().getParentFile().toPath();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                Path target = dir.resolve(entry.getName()).normalize();
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                mkParent(target);
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.delete(zip.toPath());
    }

    /**
     * Returns "" for a file that is not a .sql file, else its name.
     */
    public static String sqlFileName(File file) {
        String name = file.getName();
        return name.toLowerCase().endsWith(".sql") ? name : "";
    }

    /**
     * Adds every file below dir to list, recursively. A file passed as dir is added itself.
     */
    public static void getAllFiles(File dir, List<File> list) {
        if (dir.isFile()) {
            list.add(dir);
            return;
        }
        File[] files = dir.listFiles();
        if (null == files) {
            return;
        }
        for (File file : files) {
            getAllFiles(file, list);
        }
    }

    /**
     * Copies from to to, replacing it; missing parent folders are made. The source stays.
     */
    public static void copyFile(String from, String to) throws IOException {
        Path target = new File(to).toPath();
        mkParent(target);
        Files.copy(new File(from).toPath(), target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Moves the files into dir, each under its own name.
     */
    public static void move(String dir, List<File> files) throws IOException {
        Path target = new File(dir).toPath();
        Files.createDirectories(target);
        for (File file : files) {
            Files.move(file.toPath(), target.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void delFile(File file) {
        File[] files = file.listFiles();
        if (null != files) {
            for (File child : files) {
                delFile(child);
            }
        }
        file.delete();
    }

    /**
     * Collects the files below dir that a directory job takes: names ending in format, .py, .txt
     * or .json (as RepoInfoPullUtil keeps them), .zip too for snowflake, every file in simple
     * (Redshift log) mode. dir itself is not changed.
     */
    public static void refreshFileList(File dir, String format, String database, boolean simple) {
        fileList.clear();
        List<File> files = new ArrayList<>();
        getAllFiles(dir, files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (simple || name.endsWith(format) || name.endsWith(".py") || name.endsWith(".txt") || name.endsWith(".json")
                    || ("snowflake".equals(database) && name.endsWith(".zip"))) {
                fileList.add(file);
            }
        }
    }

    /**
     * Copies the files of the last refreshFileList under FileNameUtil.getSqlFilePath(), keeping
     * their paths relative to path.
     */
    public static void dirToMove(String path) throws IOException {
        File dir = new File(path);
        Path base = (dir.isDirectory() ? dir : dir.getAbsoluteFile().getParentFile()).toPath().toAbsolutePath().normalize();
        Path target = new File(FileNameUtil.getSqlFilePath()).toPath();
        for (File file : fileList) {
            Path relative = base.relativize(file.toPath().toAbsolutePath().normalize());
            copyFile(file.getPath(), target.resolve(relative).toString());
        }
    }

    private static void mkParent(Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (null != parent) {
            Files.createDirectories(parent);
        }
    }
}
