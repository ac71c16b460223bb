// Run by exec-maven-plugin as a single-file Java program:
//   java Aapt.java <dir with *.aar> <AndroidManifest.xml> <app res dir> <framework-res.apk> <R.java out dir> <resource apk out> [aapt]
// Compiles the app's res/ plus every unpacked AAR's res/ with Debian's aapt into one resource
// apk (what Robolectric loads in binary-resources mode) and writes R.java for the app package
// and for each library package that has resources (--extra-packages: same ids everywhere).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class Aapt {
    // attrs newer than the API 29 framework-res.apk that Debian ships; references to them are dropped.
    // aapt2-era shorthand that Debian's aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
    static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    static final Pattern TOO_NEW = Pattern.compile("\\s*<(attr|item) name=\"android:(lStar)\"[^>]*?(/>|>[^<]*</item>)");

    public static void main(String[] a) throws Exception {
        Path aarFiles = Paths.get(a[0]), aars = aarFiles.resolveSibling("aar-res"), manifest = Paths.get(a[1]), appRes = Paths.get(a[2]),
             framework = Paths.get(a[3]), genDir = Paths.get(a[4]), apk = Paths.get(a[5]);
        String aapt = a.length > 6 ? a[6] : "aapt";
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", framework.toString(),
                "-J", genDir.toString(), "-F", apk.toString(), "-S", appRes.toString()));
        extract(aarFiles, aars);
        TreeSet<String> pkgs = new TreeSet<>();
        List<Path> libs;
        try (Stream<Path> s = Files.list(aars)) { libs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        for (Path lib : libs) {
            Path res = lib.resolve("res"), man = lib.resolve("AndroidManifest.xml");
            if (!Files.isDirectory(res) || !Files.exists(man)) continue;
            try (Stream<Path> s = Files.walk(res)) { if (s.noneMatch(Files::isRegularFile)) continue; }
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
            if (!m.find()) continue;
            pkgs.add(m.group(1));
            patch(res);
            cmd.add("-S"); cmd.add(res.toString());
        }
        Matcher own = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (own.find()) pkgs.remove(own.group(1));
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        Files.createDirectories(genDir);
        Files.createDirectories(apk.getParent());
        System.out.println("[aapt] " + (cmd.size()) + " args, " + pkgs.size() + " library R packages");
        Files.writeString(apk.resolveSibling("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) { System.err.println("aapt failed: " + String.join(" ", cmd)); System.exit(rc); }
    }

    // res/** and AndroidManifest.xml of each AAR -> aar-res/<aar file name>/
    static void extract(Path aarFiles, Path outRoot) throws IOException {
        List<Path> list = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarFiles, "*.aar")) { ds.forEach(list::add); }
        for (Path aar : list) {
            Path out = outRoot.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            if (Files.isDirectory(out)) continue;
            try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(aar.toFile())) {
                for (var en = z.entries(); en.hasMoreElements();) {
                    var e = en.nextElement();
                    String n = e.getName();
                    if (e.isDirectory() || !(n.startsWith("res/") || n.equals("AndroidManifest.xml"))) continue;
                    Path t = out.resolve(n).normalize();
                    if (!t.startsWith(out)) continue;
                    Files.createDirectories(t.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
            Files.createDirectories(out);
        }
    }

    static void patch(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(x -> x.getParent().getFileName().toString().startsWith("values") && x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String t = Files.readString(f), u = TOO_NEW.matcher(t).replaceAll("");
                u = ID_TAG.matcher(u).replaceAll("<item type=\"id\" name=\"$1\"/>");
                if (!t.equals(u)) { Files.writeString(f, u); System.out.println("[aapt] patched for aapt v1: " + f); }
            }
        }
    }
}
