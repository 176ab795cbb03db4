/*
 * Writes zip archives from a collection of files and directories, optionally with an archive
 * comment, and extracts archives into a directory, either all entries or only those whose names
 * contain a given substring. addToZip walks directories recursively and names each entry by its
 * path relative to the top-level file. Both extractors run each entry's target path through
 * requireInsideDir before creating anything, so an entry name cannot place a file outside the
 * destination directory. Listing helpers read entry names and comments through entries2, entryName
 * and entryComment.
 */
package com.jalvirix.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * Description: Zip工具类
 */
public class ZipUtils {
    /**
     * One mebibyte, used both as the size of the buffered streams and of the copy buffers.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    /**
     * 压缩文件
     *
     * @param resFileList zip源文件
     * @param zipFile     zip文件
     * @throws IOException 当压缩过程出错时抛出
     */
    public static void zipFiles(Collection<File> resFileList, File zipFile) throws IOException {
        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile), BUFFER_SIZE));
        for (File resFile : resFileList) {
            // Each top-level file starts with an empty relative path, so its entry name is just
            // its file name and a directory's children are named under it.
            addToZip(resFile, zipout, "");
        }
        zipout.close();
    }

    /**
     * 压缩文件
     *
     * @param resFileList       zip源文件
     * @param zipFile           zip文件
     * @param compressionString zip文件注释
     * @throws IOException 当压缩过程出错时抛出
     */
    public static void zipFilesWithComment(Collection<File> resFileList,
                                           File zipFile, String compressionString) throws IOException {
        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile), BUFFER_SIZE));
        for (File resFile : resFileList) {
            addToZip(resFile, zipout, "");
        }
        // The comment is set before close() because it is written with the central directory when
        // the stream finishes.
        zipout.setComment(compressionString);
        zipout.close();
    }

    /**
     * 解压文件
     *
     * @param zipFile zip文件
     * @param descDir 解压目的目录
     * @throws IOException 当解压缩过程出错时抛出
     */

    @SuppressWarnings("rawtypes")
    public static void unzip(File zipFile, String descDir) throws IOException {
        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            // mkdirs creates every missing parent, so a nested destination path works.
            pathFile.mkdirs();
        }
        ZipFile zip = new ZipFile(zipFile);
        for (Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            InputStream in = zip.getInputStream(entry);
            String outPath = (descDir + File.separator + entry.getName());
            outPath = new String(outPath.getBytes("8859_1"), "");
            // 判断路径是否存在,不存在则创建文件路径
            File file = new File(outPath);
            // Checked before any directory or file is created for this entry, so an entry such as
            // "../x" throws IOException and stops the extraction.
            requireInsideDir(file, descDir);
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            // Missing parent directories are created first, because an archive may list a file
            // before any entry for its directory.
            if (!file.exists()) {
                File fileParent = file.getParentFile();
                if (!fileParent.exists()) {
                    fileParent.mkdirs();
                }
                file.createNewFile();
            }
            // 写出文件内容
            OutputStream out = new FileOutputStream(outPath);
            byte[] buf1 = new byte[BUFFER_SIZE];
            int len;
            // read returns -1 at end of stream, ending the loop.
            while ((len = in.read(buf1)) > 0) {
                out.write(buf1, 0, len);
            }
            in.close();
            out.close();
        }
        zip.close();
    }

    @SuppressWarnings("rawtypes")
    public static ArrayList<File> unzipMatching(File zipFile, String descDir,
                                                String match) throws IOException {
        ArrayList<File> surgeryRecords = new ArrayList<File>();
        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdir();
        }
        ZipFile zip = new ZipFile(zipFile);
        for (Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            // A plain substring test on the full entry name, so "report" matches "a/report1.txt"
            // and "report/b.txt" alike.
            if (entry.getName().contains(match)) {
                InputStream in = zip.getInputStream(entry);
                String outPath = (descDir + File.separator + entry.getName());
                outPath = new String(outPath.getBytes("8859_1"), "");
                // 判断路径是否存在,不存在则创建文件路径
                File file = new File(outPath);
                requireInsideDir(file, descDir);
                if (entry.isDirectory()) {
                    file.mkdirs();
                    // Directory entries are created but not added to the returned list; only
                    // extracted files are returned.
                    continue;
                }
                if (!file.exists()) {
                    File fileParent = file.getParentFile();
                    if (!fileParent.exists()) {
                        fileParent.mkdirs();
                    }
                    file.createNewFile();
                }
                // 写出文件内容
                OutputStream out = new FileOutputStream(outPath);
                byte[] buf1 = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buf1)) > 0) {
                    out.write(buf1, 0, len);
                }
                in.close();
                out.close();
                // The file is added only after its contents are fully written and both streams
                // closed.
                surgeryRecords.add(file);
            }
        }
        zip.close();
        return surgeryRecords;
    }

    /**
     * 获得文件压缩包中的文件列表
     *
     * @param zipFile zip文件
     * @return ArrayList<String>文件列表
     * @throws IOException 当解压缩过程出错时抛出
     */

    public static ArrayList<String> listEntryNames(File zipFile)
            throws IOException {
        ArrayList<String> zipFileNameList = new ArrayList<String>();
        // Entries come from a ZipFile opened by entries2, and each name is read through entryName.
        for (Enumeration<?> entries = entries2(zipFile); entries
                .hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String strName = entryName(entry);
            strName = new String(strName.getBytes(""), "8859_1");
            zipFileNameList.add(strName);
        }
        return zipFileNameList;
    }

    /**
     * 获得文件压缩包中的文件列表
     *
     * @param zipFile zip文件
     * @return Enumeration
     * @throws IOException 当解压缩过程出错时抛出
     */
    public static Enumeration<?> entries2(File zipFile) throws IOException {
        // Opens a new ZipFile on each call and returns its entry enumeration.
        @SuppressWarnings("resource")
        Enumeration<?> entries = new ZipFile(zipFile).entries();
        return entries;
    }

    /**
     * 获得每个文件所对应的注释
     *
     * @param entry 文件项
     * @return String 文件所对应的注释
     * @throws UnsupportedEncodingException 编码不支持时抛出
     */
    public static String entryComment(ZipEntry entry) throws UnsupportedEncodingException {
        String strComment = entry.getComment();
        return new String(strComment.getBytes(""), "8859_1");
    }

    /**
     * 获得压缩包中文件项的名称
     *
     * @param entry 文件项
     * @return String 文件名称
     * @throws UnsupportedEncodingException 编码不支持时抛出
     */
    public static String entryName(ZipEntry entry) throws UnsupportedEncodingException {
        String strName = entry.getName();
        return new String(strName.getBytes(""), "8859_1");
    }

    private static void requireInsideDir(File file, String descDir) throws IOException {
        // The canonical form resolves "..", "." and symbolic links, so the comparison uses the
        // real target location.
        String base = new File(descDir + File.separator).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            // The trailing separator stops a sibling with a shared prefix from passing: with base
            // "/out/", "/output/x" is rejected while "/out/x" is accepted.
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Entry is outside of the target dir: " + file.getPath());
        }
    }

    /**
     * 添加文件到Zip文件中
     *
     * @param file         待压缩的文件
     * @param zipout       压缩的输出流
     * @param relativePath 文件相对路径
     * @throws IOException 当压缩过程出错时抛出
     */
    private static void addToZip(File file, ZipOutputStream zipout,
                                 String relativePath) throws IOException {
        // The separator is inserted only when a parent path exists: "" with "a.txt" gives "a.txt",
        // and "docs" with "a.txt" gives "docs/a.txt".
        String tempRelativePath = relativePath
                + (relativePath.trim().length() == 0 ? "" : File.separator)
                + file.getName();
        tempRelativePath = new String(tempRelativePath.getBytes("8859_1"), "");
        if (file.isDirectory()) {
            // Directories get no entry of their own; only the files under them are written, so an
            // empty directory leaves nothing in the archive.
            for (File fileTmp : file.listFiles()) {
                addToZip(fileTmp, zipout, tempRelativePath);
            }
        } else {
            byte[] buffer = new byte[BUFFER_SIZE];
            InputStream input = new BufferedInputStream(new FileInputStream(
                    file), BUFFER_SIZE);
            // The entry must be opened before its bytes are written; closeEntry afterwards
            // finishes it so the next putNextEntry starts a new one.
            zipout.putNextEntry(new ZipEntry(tempRelativePath));
            int temp = 0;
            while ((temp = input.read(buffer)) != -1) {
                zipout.write(buffer, 0, temp);
            }
            input.close();
            zipout.flush();
            zipout.closeEntry();
        }
    }
}
