/*
 * Tests a command-line zip tool by launching its ZipUtil main class in a child JVM with the test's
 * own classpath, inside a fresh temporary folder, then checking exit status, standard output and
 * standard error. Helpers prepare inputs: write creates files under the folder, compressDocs
 * builds and compresses a two-file tree, and writeDamaged builds a one-entry archive with
 * corrupted data. The tests cover help, compressing and appending, listing, extraction with an
 * entry that escapes the destination, rejected arguments and a broken archive. Relative paths in
 * arguments and assertions agree because the child's working directory is the folder root.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ZipUtil's main in a child JVM, as its user does, in a temporary working folder.
 */
public class ZipUtilTest {

    /**
     * JUnit creates a new root before each test and deletes it afterwards, so files left by one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The exit status, standard output and standard error of one run.
     */
    private static class Run {
        /**
         * The value returned by waitFor: the tests expect 0 on success and 1 on every reported
         * error.
         */
        int stat;
        String out;
        String err;
    }

    /**
     * Builds the command as the java launcher, the classpath, the class name and then the
     * arguments, so a test passes only the tool's own arguments.
     */
    private Run run(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // java.home points at the running installation, so the child uses the same Java as the
        // test rather than whichever java is first on the PATH.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("ZipUtil");
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).directory(tmp.getRoot()).start();
        Run run = new Run();
        // The outputs are a few lines, so reading them one after the other cannot block the child.
        run.out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        run.err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // Waiting comes after both reads, which have already drained the pipes the child writes
        // to.
        run.stat = process.waitFor();
        return run;
    }

    /**
     * Resolves against the temporary root, as the child does with the relative paths it receives.
     */
    private File file(String path) {
        return new File(tmp.getRoot(), path);
    }

    private void write(String path, String content) throws Exception {
        // Creates missing parents such as docs/sub; for a top-level name the parent is the
        // existing root and nothing changes.
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String entry(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Writes docs/a.txt and docs/sub/b.txt and compresses docs into out.zip.
     */
    private Run compressDocs() throws Exception {
        write("docs/a.txt", "alpha");
        write("docs/sub/b.txt", "beta");
        return run("-c", "docs", "out.zip");
    }

    /**
     * Writes an archive holding a.txt whose first data byte is then set to 0xFF: a bad deflate
     * block when the entry is deflated, a CRC mismatch when it is stored.
     */
    private void writeDamaged(String path, int method) throws Exception {
        byte[] data = "alpha".getBytes(StandardCharsets.UTF_8);
        ZipEntry entry = new ZipEntry("a.txt");
        entry.setMethod(method);
        // A STORED entry needs its size and CRC before putNextEntry, because no compressor
        // computes them; a DEFLATED entry gets both when it is written.
        if (method == ZipEntry.STORED) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file(path)))) {
            zos.putNextEntry(entry);
            zos.write(data);
        }
        byte[] zip = Files.readAllBytes(file(path).toPath());
        // The data follows the 30-byte local header and the 5-byte name.
        zip[35] = (byte) 0xFF;
        Files.write(file(path).toPath(), zip);
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        Run run = run("-h");
        assertEquals(0, run.stat);
        assertTrue(run.out.contains("Usage:"));
        // The usage text names a jar although the test launches the class directly.
        assertTrue(run.out.contains(" java -jar ZipTool.jar -d <source> <destination>"));
        assertEquals("", run.err);
    }

    @Test
    public void compressWritesEntriesAndAppendsOnlyNewFiles() throws Exception {
        Run run = compressDocs();
        // Passing the child's standard error as the message shows its complaint when the status is
        // wrong.
        assertEquals(run.err, 0, run.stat);
        try (ZipFile zip = new ZipFile(file("out.zip"))) {
            List<String> names = new ArrayList<String>();
            zip.stream().forEach(e -> names.add(e.getName()));
            Collections.sort(names);
            assertEquals(List.of("docs/a.txt", "docs/sub/b.txt"), names);
            assertEquals("alpha", entry(zip, "docs/a.txt"));
            assertEquals("beta", entry(zip, "docs/sub/b.txt"));
        }

        // a.txt changes but the archive still expects "alpha": the append adds only names not yet
        // in the archive and leaves existing entries as they were.
        write("docs/a.txt", "changed");
        write("docs/c.txt", "gamma");
        run = run("-c", "docs", "out.zip");
        assertEquals(run.err, 0, run.stat);
        // After a successful append the temporary file is gone.
        assertFalse(file("out.zip.tmp").exists());
        try (ZipFile zip = new ZipFile(file("out.zip"))) {
            assertEquals(3, zip.size());
            assertEquals("alpha", entry(zip, "docs/a.txt"));
            assertEquals("beta", entry(zip, "docs/sub/b.txt"));
            assertEquals("gamma", entry(zip, "docs/c.txt"));
        }

        // A leftover temp file stops the append, and the archive and that file stay as they were.
        write("out.zip.tmp", "leftover");
        run = run("-c", "docs", "out.zip");
        assertEquals(1, run.stat);
        assertEquals("leftover", read(file("out.zip.tmp")));
        try (ZipFile zip = new ZipFile(file("out.zip"))) {
            assertEquals(3, zip.size());
        }

        // An old entry that fails to copy stops the append; the old archive stays as the temp file.
        writeDamaged("damaged.zip", ZipEntry.STORED);
        run = run("-c", "docs", "damaged.zip");
        assertEquals(1, run.stat);
        assertTrue(file("damaged.zip.tmp").exists());
    }

    @Test
    public void listPrintsEveryEntry() throws Exception {
        assertEquals(0, compressDocs().stat);
        Run run = run("-l", "out.zip");
        assertEquals(run.err, 0, run.stat);
        // The summary is the last line; sorting the rest makes the test independent of entry
        // order.
        List<String> lines = new ArrayList<String>(List.of(run.out.split("\n")));
        assertEquals("No errors detected in compressed data of out.zip", lines.remove(lines.size() - 1));
        Collections.sort(lines);
        assertEquals(List.of("    testing: docs/a.txt    OK", "    testing: docs/sub/b.txt    OK"), lines);
    }

    @Test
    public void decompressWritesFilesAndSkipsEntriesOutsideTheDestination() throws Exception {
        assertEquals(0, compressDocs().stat);
        Run run = run("-d", "out.zip", "outdir");
        assertEquals(run.err, 0, run.stat);
        assertEquals("alpha", read(file("outdir/docs/a.txt")));
        assertEquals("beta", read(file("outdir/docs/sub/b.txt")));

        // ../evil.txt would resolve beside outdir in the temporary root, which is where the check
        // below looks for it.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file("evil.zip")))) {
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write("evil".getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("good.txt"));
            zos.write("good".getBytes(StandardCharsets.UTF_8));
        }
        run = run("-d", "evil.zip", "outdir");
        // A skipped entry is reported on standard error but the run still succeeds, and the
        // entries after it are extracted.
        assertEquals(0, run.stat);
        assertTrue(run.err, run.err.contains("ERROR: Skipping entry outside the destination: ../evil.txt"));
        assertEquals("good", read(file("outdir/good.txt")));
        assertFalse(file("evil.txt").exists());

        // In a deflated entry, 0xFF as the first byte marks an invalid block type, so extraction
        // fails with status 1.
        writeDamaged("damaged.zip", ZipEntry.DEFLATED);
        run = run("-d", "damaged.zip", "outdir");
        assertEquals(1, run.stat);
        assertTrue(run.err, run.err.startsWith("ERROR: "));
    }

    @Test
    public void rejectedArgumentsPrintErrorAndUsage() throws Exception {
        write("docs/a.txt", "alpha");
        String usage = run("-h").out;
        // Each row holds the expected error line followed by the arguments; copyOfRange drops the
        // message before the run. The case a.Zip expects a name with that capitalisation to be
        // rejected.
        String[][] cases = {
            {"ERROR: Too few arguments."},
            {"ERROR: Incorrect option '-x'", "-x"},
            {"ERROR: Too many arguments.", "-c", "docs", "out.zip", "extra"},
            {"ERROR: a.Zip is not a zip file.", "-l", "a.Zip"},
            {"ERROR: The source file missing.zip does not exist.", "-l", "missing.zip"},
            {"ERROR: The source file missing.zip does not exist.", "-d", "missing.zip", "outdir"},
            {"ERROR: Too few arguments.", "-c", "docs"},
            {"ERROR: out.txt is not a zip file.", "-c", "docs", "out.txt"},
        };
        for (String[] c : cases) {
            Run run = run(Arrays.copyOfRange(c, 1, c.length));
            assertEquals(c[0], 1, run.stat);
            // The error must be exactly that line, and standard output must be the whole help
            // text.
            assertEquals(c[0] + "\n", run.err);
            assertEquals(c[0], usage, run.out);
        }
        // Only docs remains, so no rejected run created an archive, an output folder or a
        // temporary file.
        assertArrayEquals(new String[] {"docs"}, tmp.getRoot().list());
    }

    @Test
    public void listOfBrokenArchiveFails() throws Exception {
        // The name passes the extension check, so the failure comes from opening the contents, and
        // nothing reaches standard output.
        write("bad.zip", "not a zip archive");
        Run run = run("-l", "bad.zip");
        assertEquals(1, run.stat);
        assertEquals("", run.out);
        assertTrue(run.err, run.err.startsWith("ERROR: "));
    }
}
