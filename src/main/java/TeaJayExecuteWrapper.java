/*
 * Launches a TeaJay runtime program from the jar containing this class, passing "-jar", the jar
 * path and the user's arguments to the main method of teajay.runtime.Run. If that class loads, the
 * jar manifest's Class-Path entries are first appended to java.class.path, then Run is invoked
 * reflectively in this JVM. Otherwise a classpath is built from the library jars under
 * TEAJAYHOME/dist/lib, a child java process is started with inherited I/O, and this process exits
 * with the child's status.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class TeaJayExecuteWrapper {

	private static final String[] teajayFiles = { "TeaJayUtils.jar", "TeaJayRuntime.jar" };

	public static void main(String[] args) throws Throwable {

		CodeSource codeSource =	TeaJayExecuteWrapper.class.getProtectionDomain().getCodeSource();
		ClassLoader classLoader = TeaJayExecuteWrapper.class.getClassLoader();
		URL codeLocation = codeSource.getLocation();
		File jarFile = new File(codeLocation.toURI());

		// The code source must be a readable regular file whose name ends in .jar in any letter
		// case, so running from a directory of classes fails here.
		if (!(jarFile.isFile() && jarFile.canRead() && jarFile.getName().toLowerCase().endsWith(".jar")))
			throw new Error("not beeing executed inside a jar");

		// Example: args {"a"} becomes {"-jar", <jar path>, "a"}.
		String[] jarArgs = new String[args.length + 2];
		jarArgs[0] = "-jar";
		jarArgs[1] = jarFile.toString();
		System.arraycopy(args, 0, jarArgs, 2, args.length);

		try {

			// This first load only probes availability; a ClassNotFoundException skips
			// adjustClassPath and goes to the TEAJAYHOME fallback.
			classLoader.loadClass("teajay.runtime.Run");
			adjustClassPath(jarFile);
			classLoader.loadClass("teajay.runtime.Run").getMethod("main", String[].class).invoke(null, new Object[] { jarArgs });

		} catch (ClassNotFoundException e) {

			if (System.getenv("TEAJAYHOME") != null) {

				File teajayhome = new File(System.getenv("TEAJAYHOME"));
				File distdir = new File(teajayhome, "dist");
				File libdir = new File(distdir, "lib");
				String classpath = "";
				for (String f: teajayFiles) {
					File f2 = new File(libdir, f);
					if (f2.canRead())
						classpath += new File(libdir, f).getAbsoluteFile() + System.getProperty("path.separator");
					else
						throw new Error("cannot read " + f2);
				}

				// Removes the trailing separator; the loop either adds every jar in teajayFiles or
				// throws, so the string is never empty here.
				classpath = classpath.substring(0, classpath.length() - 1);

				String[] cmd = new String[jarArgs.length + 4];
				cmd[0] = new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath();
				cmd[1] = "-cp";
				cmd[2] = classpath;
				cmd[3] = "teajay.runtime.Run";
				System.arraycopy(jarArgs, 0, cmd, 4, jarArgs.length);

				Process p = new ProcessBuilder(cmd).inheritIO().start();
				// drop references that are no longer needed while waiting for the child process
				cmd = null;
				jarArgs = null;
				codeSource = null;
				codeLocation = null;
				classLoader = null;
				jarFile = null;
				System.gc();
				System.exit(p.waitFor());

			} else
				throw new Error("unable to locate TeaJay runtime");

		}

	}

	private static void adjustClassPath(File jarFile) throws ZipException, IOException {

		try (ZipFile zipFile = new ZipFile(jarFile)) {

			ZipEntry manifestEntry = zipFile.getEntry("META-INF/MANIFEST.MF");
			if (manifestEntry == null)
				throw new Error("jar file doesn't specify META-INF/MANIFEST.MF");
			else {
				Manifest manifest = new Manifest();
				try (InputStream manifestInputStream = zipFile.getInputStream(manifestEntry)) {
					manifest.read(manifestInputStream);
				}
				// append every Class-Path entry of the manifest to java.class.path
				String addClassPathS = manifest.getMainAttributes().getValue("Class-Path");
				if (addClassPathS != null) {
					// Consecutive spaces produce empty tokens, which are skipped; no separator is
					// inserted when java.class.path was empty.
					for (String addClassPath: addClassPathS.split(" "))
						if (!addClassPath.equals("")) {
							String s1 = System.getProperty("java.class.path", "");
							System.setProperty("java.class.path", s1 + (s1.equals("") ? "" : System.getProperty("path.separator")) + addClassPath);
						}
				}
			}

		}

	}

}
