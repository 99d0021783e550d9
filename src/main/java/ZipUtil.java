import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 
 * The zip utils.
 *
 */
public class ZipUtil {

    /**
     * The exit normally code.
     */
    public static final int STAT_OK = 0;

    /**
     * The exit abnormally code.
     */
    public static final int STAT_ERR = 1;

    /**
     * Check whether the compressed file type is zip or not.
     */
    private static boolean isZip(String fileName) {
        // Only an all-lowercase or all-uppercase extension is accepted, so "a.Zip" is rejected.
        if (!fileName.endsWith(".zip") && !fileName.endsWith(".ZIP") && !fileName.endsWith(".jar")
                && !fileName.endsWith(".JAR")) {
            System.err.println("ERROR: " + fileName + " is not a zip file.");
            return false;
        }

        return true;
    }

    /**
     * Validate input options and files.
     */
    private static boolean validation(String[] args) {
        // Returns true when the arguments are rejected and false when they may be used; "-h" alone
        // is accepted.
        if (null == args || args.length < 1) {
            System.err.println("ERROR: Too few arguments.");
            return true;
        }

        // Past this check there are at most three arguments, so "-c" and "-d" take exactly three.
        if (args.length > 3) {
            System.err.println("ERROR: Too many arguments.");
            return true;
        }

        String source = null;
        String destination = null;
        String option = null;

        option = args[0];
        if ((!"-l".equals(option)) && (!"-h".equals(option)) && (!"-c".equals(option)) && (!"-d".equals(option))) {
            System.err.println("ERROR: Incorrect option '" + option + "'");
            return true;
        }

        if ("-h".equals(option)) {
            return false;
        }

        if ("-l".equals(option)) {
            // "-l" takes exactly two arguments: the option and the source.
            if (args.length < 2) {
                System.err.println("ERROR: Too few arguments.");
                return true;
            }

            if (args.length > 2) {
                System.err.println("ERROR: Too many arguments.");
                return true;
            }

            source = args[1];

            if (!isZip(source)) {
                return true;
            }

            if (!new File(source).exists()) {
                System.err.println("ERROR: The source file " + source + " does not exist.");
                return true;
            }
        }

        if ("-c".equals(option)) {
            // The source of "-c" is not checked here. A missing source yields an empty file list,
            // so only entries already in the destination are written.
            if (args.length < 3) {
                System.err.println("ERROR: Too few arguments.");
                return true;
            }

            destination = args[2];
            if (!isZip(destination)) {
                return true;
            }

        }

        if ("-d".equals(option)) {
            if (args.length < 3) {
                System.err.println("ERROR: Too few arguments.");
                return true;
            }

            source = args[1];

            if (!isZip(source)) {
                return true;
            }

            if (!new File(source).exists()) {
                System.err.println("ERROR: The source file " + source + " does not exist.");
                return true;
            }
        }

        return false;
    }

    /**
     * Get the entry name in the compressed file.
     */
    private static String getEntryName(String rootPath, File file) {
        File rootFile = new File(rootPath);
        String subPath = file.getPath();
        if (null == rootFile.getParentFile().getParentFile()) {
            return subPath.substring(rootFile.getParent().length());
        } else {
            return subPath.substring(rootFile.getParent().length() + 1);
        }
    }

    /**
     * Load files by recursion, the main path was included.
     */
    private static List<File> loadFile(File file) {
        List<File> list = new ArrayList<File>();
        // Only files are collected, so a directory with no files contributes nothing. A path that
        // is neither a file nor a directory gives an empty list.
        if (file.isFile()) {
            list.add(file);
        }

        if (file.isDirectory()) {
            for (File filesub : file.listFiles()) {
                list.addAll(loadFile(filesub));
            }
        }

        return list;
    }

    /**
     * Close stream and print the error message if occurred.
     */
    private static void close(InputStream in) {
        if (null == in) {
            return;
        }

        try {
            in.close();
            in = null;
        } catch (Exception e) {
            System.err.println("ERROR: " + e.getMessage());
        }
    }

    /**
     * Close stream and print the error message if occurred.
     */
    private static void close(OutputStream out) {
        if (null == out) {
            return;
        }

        try {
            out.close();
            out = null;
        } catch (Exception e) {
            System.err.println("ERROR: " + e.getMessage());
        }

    }

    /**
     * Close zip entry; a failure, such as a size or CRC mismatch, is thrown.
     */
    private static void closeEntry(ZipOutputStream zos) throws IOException {
        if (null == zos) {
            return;
        }

        zos.closeEntry();
    }

    /**
     * Close zip file and print the error message if occurred.
     */
    private static void close(ZipFile zipFile) {
        if (null == zipFile) {
            return;
        }

        try {
            zipFile.close();
            zipFile = null;
        } catch (Exception e) {
            System.err.println("ERROR: " + e.getMessage());
        }

    }

    /**
     * Copy data from input stream to output stream.
     * 
     * @param  in           the InputStream
     * @param  out          the OutputStream
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        int len = 0;
        int BUFFER_SIZE = 8192;
        byte[] buff = new byte[BUFFER_SIZE];

        // Read or write failures are thrown, so the caller reports an error. The flush writes
        // buffered data here, so a failure to write it is not lost in close(out).
        while (-1 != (len = in.read(buff))) {
            out.write(buff, 0, len);
        }
        out.flush();

    }

    /**
     * Compress files.
     * <p>
     * The rules of appending new files to the existing a zip file: </br>
     * 1) If there are new files with the same relative path from the existing zip file, they will be ignored. <br>
     * 2) If there are new files with the relative path that does not exist in the existing zip file, they will be appended. <br>
     * 
     * @param   source   the   input file path 
     * @param   destination   the position of the compressed file
     *          If the compressed file exists, just append files to this archive.
     * @return    0 -- success    <br> 1 -- error
     */
    public static int compress(String source, String destination) {
        ZipOutputStream zos = null;
        ZipFile zipFile = null;
        File file = null;
        File fileTmp = null;

        try {
            destination = destination.trim();
            source = source.trim();

            file = new File(destination);
            fileTmp = new File(destination + ".tmp");
            // When the destination does not exist, nothing is moved and the temp check below finds
            // no file, so a fresh archive is started. A move onto an existing temp file fails.
            if (file.exists()) {
                Files.move(file.toPath(), fileTmp.toPath());
            }

            // This must follow the rename, because opening a FileOutputStream on the destination
            // empties it.
            zos = new ZipOutputStream(new FileOutputStream(file));
            ZipEntry entry;
            List<String> entryNames = new ArrayList<String>();

            if (fileTmp.exists()) {
                zipFile = new ZipFile(fileTmp);
                Enumeration<?> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    entry = (ZipEntry) entries.nextElement();
                    entryNames.add(entry.getName());
                    // The entry read from the old archive is reused, so its name and metadata
                    // carry over.
                    zos.putNextEntry(entry);
                    if (!entry.isDirectory()) {
                        copy(zipFile.getInputStream(entry), zos);
                    }
                    closeEntry(zos);
                }
                close(zipFile);
                // The old archive is deleted only after every entry has been copied into the new
                // one.
                fileTmp.delete();
            }

            List<File> fileList = loadFile(new File(source));

            for (File sub : fileList) {
                // Only an exact match of the path string counts as a duplicate, so entries already
                // in the archive always win over new files.
                if (entryNames.contains(sub.getPath())) {
                    continue;
                }
                // The entry name is the file path as built from the source argument, so a source
                // of "docs" holding a.txt gives "docs/a.txt" on a '/' system.
                entry = new ZipEntry(sub.getPath());
                zos.putNextEntry(entry);
                InputStream in = new BufferedInputStream(new FileInputStream(sub));
                copy(in, zos);
                close(in);
                closeEntry(zos);
            }
            // The archive's end is written here, so a failure to write it is reported, not lost
            // in close(zos).
            zos.finish();
        } catch (Throwable e) {
            System.err.println("ERROR: " + e.getMessage());
            return STAT_ERR;
        } finally {
            close(zos);
            close(zipFile);
        }

        return STAT_OK;
    }

    /**
     * Decompress zip file.
     * 
     * @param   source   the   input file path
     * @param   destination   the   output file path
     * @return    0 -- success    <br> 1 -- error
     */
    public static int decompress(String source, String destination) {
        ZipFile zipFile = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Double quotes are stripped from the destination before it is trimmed.
            destination = destination.replaceAll("(\")", "").trim();
            source = source.trim();
            zipFile = new ZipFile(source);
            // The destination is canonicalized once so each entry can be compared against it by
            // whole path elements. For example, "/out2/x" does not start with "/out".
            File destDir = new File(destination).getCanonicalFile();
            Enumeration<?> entries = zipFile.entries();
            File entryFile = null;
            ZipEntry entry = null;
            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();
                // Directory entries are not created here; folders come only from the parents of
                // files, so an empty folder is not recreated.
                if (entry.isDirectory()) {
                    continue;
                }
                entryFile = new File(destination, entry.getName());
                // Skip entries that would be written outside the destination directory
                if (!entryFile.getCanonicalFile().toPath().startsWith(destDir.toPath())) {
                    System.err.println("ERROR: Skipping entry outside the destination: " + entry.getName());
                    continue;
                }
                if (!entryFile.getParentFile().exists()) {
                    entryFile.getParentFile().mkdirs();
                }

                in = zipFile.getInputStream(entry);
                out = new BufferedOutputStream(new FileOutputStream(entryFile));
                copy(in, out);
                // Each entry gets its own streams, closed before the next entry is opened.
                close(out);
                close(in);
            }
        } catch (Throwable e) {
            System.err.println("ERROR: " + e.getMessage());
            return STAT_ERR;
        } finally {
            close(zipFile);
        }

        return STAT_OK;
    }

    /**
     * List all entries in the compressed file.
     * 
     * @param   source   the   input file pathname
     * @return      0 -- success    1 -- error
     */
    public static int list(String source) {
        ZipFile zipFile = null;
        StringBuilder sbuilder = new StringBuilder();
        try {
            zipFile = new ZipFile(source);
            Enumeration<?> entries = zipFile.entries();
            ZipEntry entry = null;
            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();

                sbuilder.append("    testing: ");
                sbuilder.append(entry.getName());
                sbuilder.append("    OK");
                sbuilder.append("\n");
            }

        } catch (Throwable e) {
            System.err.println("ERROR: " + e.getMessage());
            return STAT_ERR;
        } finally {
            close(zipFile);
        }

        // The summary line is printed only when every entry was read; on error nothing goes to
        // standard output.
        sbuilder.append("No errors detected in compressed data of ").append(source);
        System.out.println(sbuilder.toString());

        return STAT_OK;
    }

    /**
     * Print the help information on the standard output stream.
     */
    public static void printUsage() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("Usage: ").append("\n");
        sb.append(" java -jar ZipTool.jar -h").append("\n");
        sb.append(" java -jar ZipTool.jar -l <source>").append("\n");
        sb.append(" java -jar ZipTool.jar -c <source> <destination>").append("\n");
        sb.append(" java -jar ZipTool.jar -d <source> <destination>").append("\n");
        sb.append("\n");
        sb.append(" -h    Output command usage").append("\n");
        sb.append(" -l    List out the <source>").append("\n");
        sb.append(" -c    Compress the <source> to the <destination>").append("\n");
        sb.append(" -d    Decompress the <source> to the <destination>").append("\n");
        System.out.println(sb.toString());
    }

    /**
     * Configuration:
     * <pre>
     *  <b>Usage</b>:
     *        1. java -jar ZipTool.jar  -h 
     *        2. java -jar ZipTool.jar  -l  &ltsource&gt 
     *        3. java -jar ZipTool.jar  -c  &ltsource&gt  &ltdestination&gt 
     *        4. java -jar ZipTool.jar  -d  &ltsource&gt  &ltdestination&gt 
     * </pre>
     * 
     * @param  args  the command line arguments
     *        <pre>
     *        -h                   Output command usage
     *        -l <source>          List Files in &ltsource&gt
     *        -c <source> <dest>   Compress source to <dest>
     *        -d <source> <dest>   Decompress source into <dest>
     *        </pre>
     */
    public static void main(String[] args) {
        // For simplicity, "0" is success, "1" is error
        Integer stat = STAT_ERR;

        // Do validation on input arguments and files
        if (validation(args)) {
            // Rejected arguments print the usage and exit with status 1.
            printUsage();
            System.exit(stat);
        }

        String option = args[0];
        if ("-h".equals(option)) {
            printUsage();
            System.exit(STAT_OK);
        }

        // Validation guarantees at least two arguments for every option other than "-h".
        String source = args[1];
        String destination = null;
        if ("-l".equals(option)) {
            stat = list(source);
        } else if ("-c".equals(option)) {
            destination = args[2];
            stat = compress(source, destination);
        } else if ("-d".equals(option)) {
            destination = args[2];
            stat = decompress(source, destination);
        } else {
            // Here, you can enrich this tool by adding more functionalities
            printUsage();
        }

        // The exit status is the return value of the chosen action: 0 for success, 1 for error.
        System.exit(stat);
    }
}
